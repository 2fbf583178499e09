/*
 * Wires live mode into the event and network buses. init adds payload registration to the mod bus,
 * and three LiveSessions listeners for ticks, logouts and dimension changes to the game bus. The
 * two server-bound payloads are checked for a server player and passed to LiveSessions. The two
 * client-bound payloads go to consumers that do nothing until setClientHandlers replaces them.
 */
package de.pelderix.groovy.live;

import de.pelderix.groovy.net.LiveNotePayload;
import de.pelderix.groovy.net.LiveRelayPayload;
import de.pelderix.groovy.net.LiveStatusPayload;
import de.pelderix.groovy.net.LiveTogglePayload;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registration and dispatch only. Rules that hold without a network live in {@link LiveSessions}. */
public final class LiveNet {

    /**
     * Volatile, so a handler assigned by setClientHandlers is seen by whichever thread later runs
     * the registered payload lambdas.
     */
    private static volatile Consumer<LiveStatusPayload> statusHandler = p -> {};
    private static volatile Consumer<LiveRelayPayload> relayHandler = p -> {};

    private LiveNet() {}

    public static void init(IEventBus modBus) {
        modBus.addListener(LiveNet::register);

        NeoForge.EVENT_BUS.addListener(LiveSessions::onServerTick);
        NeoForge.EVENT_BUS.addListener(LiveSessions::onLogout);
        NeoForge.EVENT_BUS.addListener(LiveSessions::onChangedDimension);
    }

    /** Client-only; on a dedicated server the field keeps its empty default and is never read. */
    public static void setClientHandlers(
            Consumer<LiveStatusPayload> status, Consumer<LiveRelayPayload> relay) {
        statusHandler = status;
        relayHandler = relay;
    }

    private static void register(RegisterPayloadHandlersEvent event) {
        // The argument is the payload protocol version shared by all four channels registered
        // below.
        PayloadRegistrar registrar = event.registrar("2");

        registrar.playToServer(LiveTogglePayload.TYPE, LiveTogglePayload.STREAM_CODEC, LiveNet::onToggle);
        registrar.playToServer(LiveNotePayload.TYPE, LiveNotePayload.STREAM_CODEC, LiveNet::onNote);

        // The lambda reads the field on every packet, so a later setClientHandlers call takes
        // effect without registering again.
        registrar.playToClient(LiveStatusPayload.TYPE, LiveStatusPayload.STREAM_CODEC,
                (p, ctx) -> statusHandler.accept(p));
        registrar.playToClient(LiveRelayPayload.TYPE, LiveRelayPayload.STREAM_CODEC,
                (p, ctx) -> relayHandler.accept(p));
    }

    private static void onToggle(LiveTogglePayload packet, IPayloadContext context) {
        // A context without a server player gets no reply at all.
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        if (packet.on()) {
            // The sender always gets start's answer back, LIVE or a refusal. Stopping sends
            // nothing here, because end already tells the player when a session existed.
            LiveSessions.send(player, LiveSessions.start(player, packet.synth()));
        } else {
            LiveSessions.stop(player);
        }
    }

    /**
     * The NoteResult is dropped; a refused note gets no answer.
     */
    private static void onNote(LiveNotePayload packet, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            LiveSessions.note(player, packet);
        }
    }
}
