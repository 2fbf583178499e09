package de.pelderix.groovy.live;

import de.pelderix.groovy.advancement.GroovyTriggers;
import de.pelderix.groovy.broadcast.BroadcastSettings;
import de.pelderix.groovy.broadcast.BroadcastSync;
import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.logic.live.LiveInstruments;
import de.pelderix.groovy.logic.live.LiveLoudness;
import de.pelderix.groovy.logic.live.LiveRateLimiter;
import de.pelderix.groovy.logic.live.LiveTiming;
import de.pelderix.groovy.logic.reception.Playlist;
import de.pelderix.groovy.net.LiveNotePayload;
import de.pelderix.groovy.net.LiveRelayPayload;
import de.pelderix.groovy.net.LiveStatusPayload;
import de.pelderix.groovy.station.StationBlockEntity;
import de.pelderix.groovy.station.StationIndex;
import de.pelderix.groovy.synth.SynthesizerBlockEntity;
import de.pelderix.groovy.synth.SynthesizerMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The server side of live mode: who is performing, and the relay.
 *
 * <p>Every note is written into the station's own {@link LiveLoudness}.
 */
public final class LiveSessions {

    /** Server ticks between checks of the running sessions. */
    public static final int CHECK_PERIOD = 5;

    private LiveSessions() {}

    /** The state of one performer. Package-private. */
    static final class Session {

        final UUID player;
        final int entityId;
        final ResourceKey<Level> dimension;
        final BlockPos synth;
        final BlockPos station;
        final LiveRateLimiter limiter;
        final LiveTiming.Stamper stamper = new LiveTiming.Stamper();

        /** What radios are holding: pitch to the stamp it was written with. */
        final Map<Integer, Double> held = new HashMap<>();

        Session(ServerPlayer player, BlockPos synth, BlockPos station) {
            this.player = player.getUUID();
            this.entityId = player.getId();
            this.dimension = player.level().dimension();
            this.synth = synth.immutable();
            this.station = station.immutable();
            this.limiter = new LiveRateLimiter(LiveSettings.maxNotesPerSecond());
        }
    }

    /** Keyed by player UUID, so one person is on the air at one place at a time. */
    private static final Map<UUID, Session> SESSIONS = new LinkedHashMap<>();

    private record StationKey(ResourceKey<Level> dimension, BlockPos pos) {}

    /**
     * Created on a station's first relayed note and removed only when its band drops to zero, or
     * by clear.
     */
    private static final Map<StationKey, LiveLoudness> LEVELS = new HashMap<>();

    /** How a note fared. */
    public enum Outcome {
        /** On the air: written into the level and passed on. */
        RELAYED,
        /** There is no performance running. */
        NOT_LIVE,
        /** Instrument, pitch or velocity out of bounds: a lying or stale client. */
        INVALID,
        /** Over the rate cap. */
        RATE_LIMITED,
        /** An off packet for a note that was never on. */
        NOT_HELD
    }

    public record NoteResult(Outcome outcome, double stamp, int listeners) {
        static NoteResult of(Outcome outcome) {
            // NaN marks "no stamp made"; test it with Double.isNaN, since NaN never equals itself.
            return new NoteResult(outcome, Double.NaN, 0);
        }
    }

    // ───────────────────────────────────────────────── lifecycle

    /**
     * Start a session. A click on the same synthesizer with a running session
     * does nothing, so it cannot knock out a second performer; a second player
     * asking for a synthesizer that is being played gets "taken", not a seat.
     */
    public static LiveStatusPayload start(ServerPlayer player, BlockPos synthPos) {
        BlockPos synth = synthPos.immutable();
        // A repeated click on the same synthesizer in the same dimension returns LIVE without
        // touching the session, its limiter or its held notes.
        Session current = SESSIONS.get(player.getUUID());
        if (current != null
                && current.synth.equals(synth)
                && current.dimension.equals(player.level().dimension())) {
            return status(player.serverLevel(), current, LiveStatus.LIVE);
        }
        if (current != null) {
            // Refused, but the old one ends: the player decided to be somewhere else.
            end(player.getUUID(), player.getServer(), LiveStatus.ENDED, false);
        }
        // Checked only after the old session ended, so a disabled server still ends it.
        if (!LiveSettings.enabled() || !CommonConfig.SYNTHESIZER.get()) {
            return LiveStatusPayload.refused(synth, LiveStatus.DISABLED, 0);
        }
        ServerLevel level = player.serverLevel();
        if (!atSynth(player, synth)) {
            return LiveStatusPayload.refused(synth, LiveStatus.TOO_FAR, LiveSettings.stationRange());
        }
        // The player's own session is already gone at this point, so it can never count as TAKEN.
        for (Session s : SESSIONS.values()) {
            if (s.synth.equals(synth) && s.dimension.equals(level.dimension())) {
                return LiveStatusPayload.refused(synth, LiveStatus.TAKEN, 0);
            }
        }
        Optional<StationBlockEntity> found = stationFor(level, synth);
        if (found.isEmpty()) {
            return LiveStatusPayload.refused(synth, LiveStatus.NO_STATION, LiveSettings.stationRange());
        }
        StationBlockEntity station = found.get();
        // Counted before the new session is added. With a cap of 4 and 4 on the air it is refused,
        // and 4 fills the "%s are live" text.
        int band = performersAt(level.dimension(), station.getBlockPos());
        if (band >= LiveSettings.maxPerformers()) {
            return LiveStatusPayload.refused(synth, LiveStatus.BAND_FULL, band);
        }
        Session session = new Session(player, synth, station.getBlockPos());
        // Stored before bandChanged so the block and the sync already count this performer.
        SESSIONS.put(player.getUUID(), session);
        bandChanged(level, session.station);
        GroovyTriggers.fire(GroovyTriggers.WENT_LIVE, player);
        return status(level, session, LiveStatus.LIVE);
    }

    public static boolean stop(ServerPlayer player) {
        return end(player.getUUID(), player.getServer(), LiveStatus.ENDED, false);
    }

    public static boolean isLive(UUID player) {
        return SESSIONS.containsKey(player);
    }

    public static Optional<BlockPos> stationOf(UUID player) {
        Session s = SESSIONS.get(player);
        return s == null ? Optional.empty() : Optional.of(s.station);
    }

    /** How many people are performing through one station: the number on the block. */
    public static int performersAt(ResourceKey<Level> dimension, BlockPos station) {
        int n = 0;
        for (Session s : SESSIONS.values()) {
            if (s.station.equals(station) && s.dimension.equals(dimension)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Ending: every note that is still held is written as off with one fresh
     * stamp, so no listener keeps a note ringing, and the performer's state is
     * gone. The same path serves a stop, walking away or logging off.
     */
    private static boolean end(UUID uuid, MinecraftServer server, LiveStatus why, boolean gone) {
        Session s = SESSIONS.remove(uuid);
        if (s == null) {
            return false;
        }
        // With no server or level, no offs are relayed and the block is not updated, but the
        // session is still removed.
        ServerLevel level = server == null ? null : server.getLevel(s.dimension);
        if (level != null) {
            // Every off shares one stamp, now plus the delay. Instrument and velocity are 0
            // because an off carries neither.
            for (Map.Entry<Integer, Double> held : List.copyOf(s.held.entrySet())) {
                relay(level, s, false, held.getKey(), 0, 0,
                        level.getGameTime() + LiveSettings.delayTicks());
            }
            // Called after the remove, so the count leaves this performer out. If it reaches 0,
            // the levels just written are dropped.
            bandChanged(level, s.station);
        }
        // For a player who is gone, no status is sent.
        ServerPlayer player = gone || server == null ? null : server.getPlayerList().getPlayer(uuid);
        if (player != null) {
            send(player, LiveStatusPayload.refused(s.synth, why,
                    why == LiveStatus.NO_STATION ? LiveSettings.stationRange() : 0));
        }
        return true;
    }

    /**
     * The band at a station has changed: the block shows the new number. With
     * nobody left, the station's levels are dropped. Players near the station
     * get a fresh broadcast sync.
     */
    private static void bandChanged(ServerLevel level, BlockPos station) {
        int band = performersAt(level.dimension(), station);
        if (band == 0) {
            LEVELS.remove(new StationKey(level.dimension(), station));
        }
        if (level.isLoaded(station)
                && level.getBlockEntity(station) instanceof StationBlockEntity be) {
            be.setPerformers(band);
        }
        // Push while idle too, since the meter greys out then.
        double reach = StationIndex.of(level).get(station)
                .map(e -> BroadcastSettings.range(e.segments())).orElse(0)
                + BroadcastSettings.hearingDistance() + BroadcastSettings.SYNC_MARGIN;
        Vec3 at = Vec3.atCenterOf(station);
        for (ServerPlayer p : level.players()) {
            if (p.position().distanceToSqr(at) <= reach * reach) {
                BroadcastSync.pushNow(p);
            }
        }
    }

    // ───────────────────────────────────────────────── range and station

    /** The player stands at their synthesizer with its operation screen open. */
    static boolean atSynth(ServerPlayer player, BlockPos synth) {
        // Loaded is checked first so the block entity is looked up only in a loaded chunk.
        if (!player.level().isLoaded(synth)
                || !(player.level().getBlockEntity(synth) instanceof SynthesizerBlockEntity be)
                || !be.inReach(player)) {
            return false;
        }
        // Reach is not enough: the session dies when the screen closes, so it
        // must never even begin without one.
        return player.containerMenu instanceof SynthesizerMenu menu
                && menu.pos().equals(synth);
    }

    /** The first broadcasting station within live range. */
    static Optional<StationBlockEntity> stationFor(ServerLevel level, BlockPos synth) {
        // StationIndex.within lists the nearest first, so this is the nearest that broadcasts.
        for (StationIndex.Entry e : StationIndex.of(level).within(synth, LiveSettings.stationRange())) {
            if (level.isLoaded(e.pos())
                    && level.getBlockEntity(e.pos()) instanceof StationBlockEntity station
                    && station.broadcasting()) {
                return Optional.of(station);
            }
        }
        return Optional.empty();
    }

    /** The reason this session is over, or {@code null} while it may go on. */
    private static LiveStatus problem(ServerPlayer player, Session s) {
        // The first matching reason wins: DISABLED, then TOO_FAR, then OFF_AIR.
        if (!LiveSettings.enabled() || !CommonConfig.SYNTHESIZER.get()) {
            return LiveStatus.DISABLED;
        }
        // The dimension test must come first, because atSynth looks in the player's current level.
        if (!player.isAlive() || !player.level().dimension().equals(s.dimension) || !atSynth(player, s.synth)) {
            return LiveStatus.TOO_FAR;
        }
        ServerLevel level = player.serverLevel();
        if (!level.isLoaded(s.station)
                || !(level.getBlockEntity(s.station) instanceof StationBlockEntity station)) {
            return LiveStatus.OFF_AIR;
        }
        if (!station.broadcasting()) {
            return LiveStatus.OFF_AIR;
        }
        double range = LiveSettings.stationRange();
        // The range is read on every check, so lowering it ends sessions now beyond it. A station
        // exactly at the range stays on.
        if (Vec3.atCenterOf(s.synth).distanceToSqr(Vec3.atCenterOf(s.station)) > range * range) {
            return LiveStatus.TOO_FAR;
        }
        return null;
    }

    // ───────────────────────────────────────────────── notes

    /**
     * Validate, stamp and relay one note. Everything that is not an ongoing
     * performance is refused before anything is written, so a buggy client
     * cannot raise the level.
     */
    public static NoteResult note(ServerPlayer player, LiveNotePayload p) {
        Session s = SESSIONS.get(player.getUUID());
        if (s == null) {
            return NoteResult.of(Outcome.NOT_LIVE);
        }
        LiveStatus problem = problem(player, s);
        if (problem != null) {
            // A bad session ends on its next note instead of waiting for the periodic check.
            end(player.getUUID(), player.getServer(), problem, false);
            return NoteResult.of(Outcome.NOT_LIVE);
        }
        // Velocity is checked only on an on; an off's velocity is never used for the level.
        if (!LiveInstruments.validPitch(p.instrument(), p.pitch())
                || (p.on() && !LiveInstruments.validVelocity(p.velocity()))) {
            return NoteResult.of(Outcome.INVALID);
        }
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        int delay = LiveSettings.delayTicks();
        // The stamp is taken before the rate limit and held checks, even for notes they then
        // refuse.
        double stamp = s.stamper.stamp(now, p.clientTime(), delay);

        if (p.on()) {
            // Anything held for ten seconds is a lost packet, not a note.
            s.held.values().removeIf(at -> now - at > 10 * Playlist.TICKS_PER_SECOND);
            if (!s.limiter.tryAcquire(now)) {
                // An on packet is not written, so it will have no off either.
                return NoteResult.of(Outcome.RATE_LIMITED);
            }
            s.held.put(p.pitch(), stamp);
        } else {
            Double on = s.held.remove(p.pitch());
            if (on == null) {
                // An orphaned off carries no level either.
                return NoteResult.of(Outcome.NOT_HELD);
            }
            // An off is never stamped earlier than its own on.
            stamp = Math.max(stamp, on);
        }
        int listeners = relay(level, s, p.on(), p.pitch(), p.instrument(), p.velocity(), stamp);
        return new NoteResult(Outcome.RELAYED, stamp, listeners);
    }

    /** Write the stamped note and pass it to every radio that hears the station. */
    private static int relay(ServerLevel level, Session s, boolean on, int pitch,
                             int instrument, int velocity, double stamp) {
        LiveLoudness loudness = LEVELS.computeIfAbsent(
                new StationKey(s.dimension, s.station), k -> new LiveLoudness());
        // The entity id goes in the high bits and the pitch in the low 16, so performers sharing a
        // station never share a voice. For example, entity 5 at pitch 60 gives 5 << 16 | 60 =
        // 327740.
        long voice = ((long) s.entityId << 16) | (pitch & 0xFFFF);
        // Stamps are in ticks; the loudness works in seconds.
        if (on) {
            // At 0.05 s per tick, a stamp of 200 ticks is 10.0 s.
            loudness.noteOn(voice, stamp * 0.05, velocity);
        } else {
            loudness.noteOff(voice, stamp * 0.05);
        }

        int n = 0;
        for (ServerPlayer listener : level.players()) {
            if (listener.getUUID().equals(s.player)) {
                // The performer hears themselves at once; no payload comes back.
                continue;
            }
            List<BroadcastSync.Hearing> radios = BroadcastSync.hearing(listener, s.station);
            // -1 means no pocket radio hears the station; any value of 0 or more counts.
            float pocket = BroadcastSync.pocketHearing(listener, s.station).orElse(LiveRelayPayload.NO_POCKET);
            if (radios.isEmpty() && pocket < 0) {
                continue;
            }
            // This counts listening players, not radios.
            n++;
            List<LiveRelayPayload.Radio> at = new ArrayList<>();
            for (BroadcastSync.Hearing h : radios) {
                at.add(new LiveRelayPayload.Radio(h.radio(), h.signal()));
            }
            send(listener, new LiveRelayPayload(
                    s.entityId, on, pitch, instrument, velocity, stamp, at, pocket));
        }
        return n;
    }

    // ───────────────────────────────────────────────── upkeep

    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // The check runs every fifth server tick, and not at all while nobody performs.
        if (SESSIONS.isEmpty() || server.getTickCount() % CHECK_PERIOD != 0) {
            return;
        }
        check(server);
    }

    /** Run one check of all sessions now. */
    public static void check(MinecraftServer server) {
        // Iterates over a copy because end removes entries from SESSIONS during the loop.
        for (UUID uuid : List.copyOf(SESSIONS.keySet())) {
            Session s = SESSIONS.get(uuid);
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player == null) {
                // gone is true, so no status is sent to a player who is not online.
                end(uuid, server, LiveStatus.ENDED, true);
                continue;
            }
            LiveStatus problem = problem(player, s);
            if (problem != null) {
                end(uuid, server, problem, false);
            }
        }
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        end(event.getEntity().getUUID(), event.getEntity().getServer(), LiveStatus.ENDED, true);
    }

    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // The session's dimension is the old one, so offs go to listeners there; the player is
        // still online and gets TOO_FAR.
        end(event.getEntity().getUUID(), event.getEntity().getServer(), LiveStatus.TOO_FAR, false);
    }

    /** Drops all sessions and levels. */
    public static void clear() {
        // No offs are relayed and no station block is updated here.
        SESSIONS.clear();
        LEVELS.clear();
    }

    /**
     * Level of the live part of a station at a server tick. Empty when nothing
     * is recorded for the station and nobody performs there.
     */
    public static OptionalInt levelAt(ServerLevel level, BlockPos station, long tick) {
        LiveLoudness loudness = LEVELS.get(new StationKey(level.dimension(), station));
        if (loudness == null) {
            // Empty means nothing to show. 0 means someone performs but nothing is recorded yet.
            return performersAt(level.dimension(), station) == 0
                    ? OptionalInt.empty()
                    : OptionalInt.of(0);
        }
        return OptionalInt.of(loudness.levelAt(tick * 0.05));
    }

    /** Station name and frequency are for the button and the tooltip, live from the entity. */
    private static LiveStatusPayload status(ServerLevel level, Session s, LiveStatus status) {
        int frequency = 0;
        String name = "";
        // Without a station entity, the status carries frequency 0 and an empty name.
        if (level.getBlockEntity(s.station) instanceof StationBlockEntity station) {
            frequency = station.frequency();
            name = station.name();
        }
        return new LiveStatusPayload(s.synth, status, 0, s.station, frequency, name,
                performersAt(s.dimension, s.station));
    }

    static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Players whose client lacks the channel are skipped silently.
        if (player.connection == null || !player.connection.hasChannel(payload.type())) {
            return;
        }
        PacketDistributor.sendToPlayer(player, payload);
    }

}
