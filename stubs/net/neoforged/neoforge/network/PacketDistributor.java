// Stand-in for NeoForge's PacketDistributor, which is not served here: as in an integrated server, a
// payload is encoded with its stream codec, decoded and handed to its handler in this process.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    /** The server's player for the local client: the sender of what the client sends. */
    public static ServerPlayer localPlayer;
    private static final Map<UUID, List<CustomPacketPayload>> SENT = new HashMap<>();

    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload) {
        deliver(payload, new Context(localPlayer, true));
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        sentTo(player).add(deliver(payload, new Context(player, false)));
    }

    /** What the player was sent, as received. */
    public static List<CustomPacketPayload> sentTo(ServerPlayer player) {
        return SENT.computeIfAbsent(player.getUUID(), id -> new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T deliver(T payload, Context context) {
        var registered = (PayloadRegistrar.Registered<T>) PayloadRegistrar.REGISTERED.get(payload.type());
        // Built with no registry access, unlike the game's buffers, so a codec that needs
        // registries gets none.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), null);
        registered.codec().encode(buf, payload);
        T received = registered.codec().decode(buf);
        // The handler runs before the send call returns; NeoForge hands the payload to the
        // receiving side later.
        registered.handler().handle(received, context);
        return received;
    }

    private record Context(Player player, boolean toServer) implements IPayloadContext {
        @Override
        public void reply(CustomPacketPayload payload) {
            if (toServer) {
                sendToPlayer((ServerPlayer) player, payload);
            } else {
                sendToServer(payload);
            }
        }
    }
}
