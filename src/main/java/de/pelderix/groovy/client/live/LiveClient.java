package de.pelderix.groovy.client.live;

import de.pelderix.groovy.client.audio.BroadcastAudio;
import de.pelderix.groovy.client.audio.BroadcastKey;
import de.pelderix.groovy.client.audio.BroadcastSource;
import de.pelderix.groovy.client.audio.LiveNote;
import de.pelderix.groovy.live.LiveNet;
import de.pelderix.groovy.live.LiveStatus;
import de.pelderix.groovy.logic.live.LiveInstruments;
import de.pelderix.groovy.logic.live.LiveTiming;
import de.pelderix.groovy.net.LiveNotePayload;
import de.pelderix.groovy.net.LiveRelayPayload;
import de.pelderix.groovy.net.LiveStatusPayload;
import de.pelderix.groovy.net.LiveTogglePayload;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client half of live play. One synth at a time ({@link #asked}); your own strokes are sounded
 * locally at once and sent to the server only while live.
 */
public final class LiveClient {

    private LiveClient() {}

    /** Performer id used for the voices of your own strokes. */
    static final int SELF = 0;

    /** The synth currently being asked, and what it last answered. Null status: no answer yet. */
    @Nullable
    private static BlockPos asked;

    @Nullable
    private static LiveStatusPayload status;

    /** Packet handlers and the disconnect reset. */
    public static void init() {
        // Packets arrive off the client thread; both handlers are moved onto it with execute, so
        // the two fields are only ever touched there.
        LiveNet.setClientHandlers(p -> Minecraft.getInstance().execute(() -> onStatus(p)),
                p -> Minecraft.getInstance().execute(() -> onRelay(p)));
        // Without this reset, a new session could start out thinking it is asking or live from the
        // last one.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> clear());
    }

    // === Requests to the server. ===

    /** Ask to take the stage at this synth. The answer arrives as a status. */
    public static void goLive(BlockPos synth) {
        // Stored immutable because a later status is matched against it with equals.
        asked = synth.immutable();
        // Dropping the old answer makes asking() true until this synth answers.
        status = null;
        PacketDistributor.sendToServer(new LiveTogglePayload(synth, true));
    }

    /** Step down. Clears the local state too. */
    public static void stop(BlockPos synth) {
        // Sends nothing when no request is pending or answered.
        if (asked == null && !live()) return;
        PacketDistributor.sendToServer(new LiveTogglePayload(synth, false));
        asked = null;
        status = null;
    }

    public static boolean asking() {
        return asked != null && status == null;
    }

    public static boolean live() {
        return status != null && status.status() == LiveStatus.LIVE;
    }

    @Nullable
    public static LiveStatusPayload status() {
        return status;
    }

    // === Your own strokes. ===

    /**
     * One note from the keyboard. Every valid note is sounded locally at once; it is sent to the
     * server only while live.
     *
     * <p>Pitches out of range for the instrument ({@link LiveInstruments#validPitch}) are
     * dropped entirely.
     */
    public static void play(boolean on, int pitch, int instrument, int velocity) {
        // Out-of-range pitches are neither sounded nor sent.
        if (!LiveInstruments.validPitch(instrument, pitch)) return;
        Minecraft mc = Minecraft.getInstance();
        // Stamped with the current nanoTime, at the listener, at full signal 1, so your own stroke
        // sounds at once.
        BroadcastAudio.get().liveNote(BroadcastKey.LIVE_SELF, BroadcastSource.LISTENER, 1f,
                new LiveNote(LiveNote.voice(SELF, pitch), on, LiveInstruments.id(instrument), pitch,
                        velocity, System.nanoTime()));
        if (live() && mc.level != null) {
            // Fractional game time, so strokes within one tick keep their order: tick 1200 at
            // partial 0.25 is 1200.25.
            double now = (double) mc.level.getGameTime() + mc.getTimer().getGameTimeDeltaPartialTick(true);
            PacketDistributor.sendToServer(new LiveNotePayload(on, pitch, instrument, velocity, now));
        }
    }

    // === Arrivals. ===

    private static void onStatus(LiveStatusPayload p) {
        // Answers for another synth, or arriving after stop, are dropped.
        if (asked == null || !asked.equals(p.synth())) return;
        status = p;
    }

    /** Sound strokes from the others, at each radio and in the pocket. */
    private static void onRelay(LiveRelayPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // Never your own: those were already sounded when played.
        if (p.performer() == mc.player.getId()) return;

        if (!LiveInstruments.validPitch(p.instrument(), p.pitch())) return;

        // Schedule the stroke at the time stamped by the server.
        double seconds = LiveTiming.secondsUntil(p.stamp(), mc.level.getGameTime(),
                mc.getTimer().getGameTimeDeltaPartialTick(true));
        // Seconds turned into a nanoTime deadline: 0.05 s ahead is now plus 50,000,000 ns.
        long at = System.nanoTime() + Math.round(seconds * 1_000_000_000.0);

        String inst = LiveInstruments.id(p.instrument());
        LiveNote note = new LiveNote(LiveNote.voice(p.performer(), p.pitch()),
                p.on(), inst, p.pitch(), p.velocity(), at);

        // The same note goes to every radio, each under its own key and position and at its own
        // signal.
        for (LiveRelayPayload.Radio r : p.radios())
            BroadcastAudio.get().liveNote(BroadcastKey.live(r.pos()),
                    new BroadcastSource.At(Vec3.atCenterOf(r.pos())),
                    r.signal(), note);

        if (p.toPocket())
            BroadcastAudio.get().liveNote(BroadcastKey.LIVE_POCKET, BroadcastSource.LISTENER,
                    p.pocket(), note);
    }

    /** Forget everything on disconnect. */
    static void clear() {
        // Also reached from the logging-out listener.
        status = null;
        asked = null;
    }
}
