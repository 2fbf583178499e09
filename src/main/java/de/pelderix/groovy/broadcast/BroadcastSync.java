package de.pelderix.groovy.broadcast;

import de.pelderix.groovy.logic.reception.Reception;
import de.pelderix.groovy.net.StationStatePayload;
import de.pelderix.groovy.radio.PocketRadioItem;
import de.pelderix.groovy.radio.PocketRadioState;
import de.pelderix.groovy.radio.RadioBlockEntity;
import de.pelderix.groovy.radio.RadioIndex;
import de.pelderix.groovy.station.StationIndex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Keeps every client hearing the right stations, as a handful of small
 * {@link StationStatePayload} packets rather than a stream of audio.
 *
 * <p>Periodically works out, per player, which radios in reach are announcing
 * what, and sends only what changed since the player was last told: a state
 * for a new or changed radio, a stop for a radio no longer heard, and the
 * same for the player's pocket radio. Between those, nothing is sent.
 *
 * Driven from {@code ServerTickEvent.Post}. State is kept per player so changes
 * are deltas, not a full sync every time.
 */
public final class BroadcastSync {
    /**
     * Only static members; never instantiated.
     */
    private BroadcastSync() {}

    /** Ticks between re-evaluations (20 → once per second). */
    public static final int PERIOD = 20;

    /**
     * What a single player was told last. One slot for the pocket radio and a
     * slot per block radio.
     */
    private static final class Told {
        ResourceKey<Level> dimension;
        Map<BlockPos, StationStatePayload> radios = new HashMap<>();
        StationStatePayload pocket; // last pocket state sent; null = announced none
    }

    /**
     * One entry per player UUID. It lives until onLogout, forget or clear removes it.
     */
    private static final Map<UUID, Told> TOLD = new HashMap<>();

    /**
     * Re-evaluate once per {@link #PERIOD} ticks: kick every radio's comparator,
     * then send each player the payloads that changed.
     */
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs on ticks whose count is a multiple of PERIOD, e.g. 0, 20, 40, and does nothing on
        // the others.
        if (server.getTickCount() % PERIOD != 0) return;
        for (ServerLevel level : server.getAllLevels()) {
            // Kick every radio's comparator in the level.
            for (RadioBlockEntity radio : RadioIndex.all(level)) {
                // Every loaded level is kicked, including levels with no players in them.
                radio.kickComparator();
            }
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            for (StationStatePayload p : update(player)) {
                // update() has already recorded these payloads as told. A client without the
                // channel is not re-sent them later unless the state changes again.
                if (player.connection != null && player.connection.hasChannel(StationStatePayload.TYPE)) {
                    PacketDistributor.sendToPlayer(player, p);
                }
            }
        }
    }

    /**
     * Work out what this player should now be hearing and return only the
     * payloads that changed since last time (updating the cache). Returns data,
     * sends nothing.
     *
     * @return the payloads to send (empty when nothing changed)
     */
    public static List<StationStatePayload> update(ServerPlayer player) {
        // The first call for a player starts from an empty Told, so every heard radio counts as
        // new and any playing pocket counts as changed.
        Told told = TOLD.computeIfAbsent(player.getUUID(), id -> new Told());
        List<StationStatePayload> out = new ArrayList<>();
        ServerLevel level = player.serverLevel();

        // Changing dimension invalidates every radio we told about: stop them all.
        if (told.dimension != null && !told.dimension.equals(level.dimension())) {
            // The cache is cleared here, so a radio at the same position in the new dimension is
            // treated as new. Its state is added to out after this stop.
            told.radios.keySet().forEach(pos -> out.add(StationStatePayload.stop(pos)));
            told.radios.clear();
        }
        told.dimension = level.dimension();

        long now = level.getGameTime();
        // Radios a margin beyond the hearing distance are still evaluated. For example, a hearing
        // distance of 24 looks up radios within 32 blocks.
        double reach = BroadcastSettings.hearingDistance() + BroadcastSettings.SYNC_MARGIN;
        Map<BlockPos, StationStatePayload> heard = new HashMap<>();

        // Every radio in reach and the state it currently sends.
        for (RadioBlockEntity radio : RadioIndex.near(level, player.position(), reach)) {
            // Keyed by block position. A radio that is off, or whose station announces nothing,
            // adds no entry, so it gets a stop below.
            syncStateOf(radio, now).ifPresent(p -> heard.put(p.radio(), p));
        }

        // Changed/new radio states go out.
        for (StationStatePayload p : heard.values()) {
            // A change is whatever sameAs reports, not equals.
            if (!p.sameAs(told.radios.get(p.radio()))) out.add(p);
        }
        // Radios we announced before but no longer hear → Stop.
        for (BlockPos pos : told.radios.keySet()) {
            // This reads the old cache, so it must run before told.radios is replaced below.
            if (!heard.containsKey(pos)) out.add(StationStatePayload.stop(pos));
        }

        // Re-derive the cache against what is heard now: keep the cached
        // payload when unchanged, otherwise take the fresh one, and drop any
        // radio no longer heard.
        Map<BlockPos, StationStatePayload> next = new HashMap<>();
        heard.forEach((pos, p) -> {
            StationStatePayload prev = told.radios.get(pos);
            // Keeping prev when unchanged means later comparisons stay against the payload the
            // client was actually sent. Differences that sameAs ignores therefore cannot creep in
            // unsent.
            next.put(pos, p.sameAs(prev) ? prev : p);
        });
        told.radios = next;

        // Pocket radio: what this player hears from their own inventory.
        StationStatePayload pocket = pocketState(player, now).orElse(null);
        // told.pocket changes only when something is sent, for the same reason as the radio cache.
        if (pocket != null && !pocket.sameAs(told.pocket)) {
            out.add(pocket);
            told.pocket = pocket;
        } else if (pocket == null && told.pocket != null) {
            // The pocket radio stopped playing.
            out.add(StationStatePayload.stopPocket());
            told.pocket = null;
        }
        return out;
    }

    /**
     * The state this radio sends: empty when it is off, a no-signal state when
     * it receives nothing, otherwise the announcement of the station it hears.
     */
    public static Optional<StationStatePayload> syncStateOf(RadioBlockEntity radio, long now) {
        // Off gives empty, so update() stops the radio. On but hearing nothing still yields a
        // noSignal state, which is cached like any other state.
        if (!radio.on()) return Optional.empty();
        Optional<Reception.Heard<StationIndex.Candidate>> won = radio.reception();
        if (won.isEmpty()) return Optional.of(StationStatePayload.noSignal(radio.getBlockPos(), radio.frequency()));
        return announce(radio.getBlockPos(), won.get(), now);
    }

    /**
     * What the player's carried pocket radio sends, if it is playing: the
     * strongest station on its frequency at the player's position, marked as a
     * pocket state.
     */
    public static Optional<StationStatePayload> pocketState(ServerPlayer player, long now) {
        Optional<PocketRadioState> carried = PocketRadioItem.playing(player);
        if (carried.isEmpty()) return Optional.empty();
        int frequency = carried.get().frequency();
        ServerLevel level = player.serverLevel();
        Optional<Reception.Heard<StationIndex.Candidate>> winner = StationIndex.of(level)
            .strongest(level, frequency, player.position());
        // Pocket states carry BlockPos.ZERO as their position. They are kept only in told.pocket,
        // never in the per-radio cache.
        if (winner.isEmpty()) return Optional.of(StationStatePayload.noSignal(BlockPos.ZERO, frequency).asPocket());
        return announce(BlockPos.ZERO, winner.get(), now).map(StationStatePayload::asPocket);
    }

    /**
     * The signal at which the player's playing pocket radio hears the station
     * at {@code station}. Empty if the pocket is not playing or its strongest
     * station is another one.
     */
    public static Optional<Float> pocketHearing(ServerPlayer player, BlockPos station) {
        // Recomputes the strongest station from the player's current position instead of reading
        // the cached pocket state.
        return PocketRadioItem.playing(player)
            .flatMap(pocket -> {
                ServerLevel level = player.serverLevel();
                return StationIndex.of(level)
                    .strongest(level, pocket.frequency(), player.position())
                    .filter(h -> h.station().entry().pos().equals(station))
                    .map(h -> (float) h.signal());
            });
    }

    /**
     * This radio's announced state from its current reception. Empty if it
     * receives nothing or the station announces nothing.
     */
    public static Optional<StationStatePayload> stateOf(RadioBlockEntity radio, long now) {
        // Unlike syncStateOf, this ignores on() and gives no no-signal state.
        return radio.reception()
            .flatMap(heard -> announce(radio.getBlockPos(), heard, now));
    }

    /** One radio's hearing of a station, with its squared distance to the player. */
    public record Hearing(BlockPos radio, double distanceSq, float signal) {}

    /**
     * Every radio in this player's reach that receives {@code station},
     * nearest first.
     */
    public static List<Hearing> hearing(ServerPlayer player, BlockPos station) {
        ServerLevel level = player.serverLevel();
        double reach = BroadcastSettings.hearingDistance() + BroadcastSettings.SYNC_MARGIN;
        List<Hearing> out = new ArrayList<>();
        for (RadioBlockEntity radio : RadioIndex.near(level, player.position(), reach)) {
            radio.reception()
                .filter(h -> h.station().entry().pos().equals(station))
                .ifPresent(h -> out.add(new Hearing(radio.getBlockPos().immutable(),
                    radio.center().distanceToSqr(player.position()), (float) h.signal())));
        }
        // Sorting by squared distance gives the same order as sorting by real distance.
        out.sort(Comparator.comparingDouble(Hearing::distanceSq));
        return out;
    }

    /**
     * Evaluate and send this player's sync state right now — the same work one
     * heartbeat of {@code onServerTick} does, cache included.
     */
    public static void pushNow(ServerPlayer player) {
        // Goes through the same cache as the tick, so the next heartbeat does not resend these
        // payloads.
        for (StationStatePayload p : update(player)) {
            if (player.connection != null && player.connection.hasChannel(StationStatePayload.TYPE)) {
                PacketDistributor.sendToPlayer(player, p);
            }
        }
    }

    /** Forget a player entirely (on disconnect) so rejoin gets a fresh full state. */
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // No stop payloads are sent. The next update for this UUID starts from an empty Told.
        TOLD.remove(event.getEntity().getUUID());
    }

    /** Drop all cached state. */
    public static void clear() { TOLD.clear(); }

    /** Forget a single player. */
    public static void forget(UUID player) { TOLD.remove(player); }

    /**
     * The payload announcing the station {@code won} as heard at {@code at}.
     * Empty if the station announces nothing at {@code now}.
     */
    private static Optional<StationStatePayload> announce(BlockPos at,
            Reception.Heard<StationIndex.Candidate> won, long now) {
        StationIndex.Entry entry = won.station().entry();
        // at.immutable() keeps the payload's position fixed even if the caller later mutates at.
        return entry.announced(now).map(p -> new StationStatePayload(
            at.immutable(), true,
            p.track().song().hex(), p.startTick(), p.paused(),
            (float) won.signal(), entry.frequency(), entry.name()));
    }
}
