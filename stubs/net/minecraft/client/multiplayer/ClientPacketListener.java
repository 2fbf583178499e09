// Stand-in for Minecraft's ClientPacketListener, which is not served here: the members this mod calls; the
// server is in this process (see PacketDistributor), so its registries and channels are the client's.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ClientPacketListener {
    private final RegistryAccess registryAccess;

    public ClientPacketListener(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        // Any type in the registrar counts, since nothing is negotiated with a server here.
        return PayloadRegistrar.REGISTERED.containsKey(type);
    }
}
