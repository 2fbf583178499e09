package de.pelderix.groovy.onair;

import de.pelderix.groovy.config.ServerConfig;
import de.pelderix.groovy.logic.reception.Frequency;
import de.pelderix.groovy.station.StationBlockEntity;
import de.pelderix.groovy.station.StationIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Which stations are live close to a block, via the server {@link StationIndex} rather than a
 * per-block-entity scan. Also pushes the on-air tallies: a station changing liveness updates
 * the tallies within range at once.
 */
public final class LiveNearby {

    private LiveNearby() {
    }

    /** The station positions at a tick, so the listing is built once per tick, not per query. */
    private record Listing(long tick, List<BlockPos> stations) {
    }

    /**
     * One cached station listing per level, rebuilt at most once per game tick.
     */
    private static final Map<ServerLevel, Listing> LISTED = new HashMap<>();

    /** Positions at which {@link #forceLiveForTests} forced a station live, and when it
     *  clears (game time). */
    private static final Map<ServerLevel, Map<BlockPos, Long>> FORCED = new HashMap<>();

    /** The tracked tally blocks per level, so a liveness change reaches them immediately. */
    private static final Map<ServerLevel, Set<BlockPos>> TALLIES = new HashMap<>();

    /** Guard against re-entry while tallies are being updated. */
    private static boolean telling;

    /**
     * Stored immutable because a mutable position changed later would corrupt the hash set.
     */
    static void track(ServerLevel level, BlockPos pos) {
        TALLIES.computeIfAbsent(level, l -> new HashSet<>()).add(pos.immutable());
    }

    static void untrack(ServerLevel level, BlockPos pos) {
        Set<BlockPos> tallies = TALLIES.get(level);
        if (tallies != null) {
            tallies.remove(pos);
        }
    }

    /** The station at {@code station} changed liveness: tell the tallies in range. */
    public static void stationChanged(ServerLevel level, BlockPos station, boolean live) {
        Set<BlockPos> tallies = TALLIES.get(level);
        // A tally update that triggers another liveness change is dropped here rather than nested.
        if (tallies == null || tallies.isEmpty() || telling) {
            return;
        }
        double r = ServerConfig.ON_AIR_LIVE_RADIUS.get();
        double r2 = r * r;
        telling = true;
        try {
            // Iterates a copy because the loop removes entries from tallies.
            for (BlockPos pos : List.copyOf(tallies)) {
                // Squared distances avoid a square root. With radius 16, anything beyond 256 is
                // skipped.
                if (pos.distSqr(station) > r2) {
                    continue;
                }
                // isLoaded comes before getBlockState so the lookup never loads a chunk. A dropped
                // tally is reached again only after a new track call.
                if (!level.isLoaded(pos)) {
                    // Unloaded: stop tracking it.
                    tallies.remove(pos);
                    continue;
                }
                BlockState state = level.getBlockState(pos);
                if (state.getBlock() instanceof TallyBlock tally) {
                    tally.update(state, level, pos, live);
                } else {
                    // The block is no longer a tally, so it is dropped.
                    tallies.remove(pos);
                }
            }
        } finally {
            telling = false;
        }
    }

    /** True when a live station stands within ON_AIR_LIVE_RADIUS of {@code at}. */
    public static boolean isLiveNear(ServerLevel level, BlockPos at) {
        double r = ServerConfig.ON_AIR_LIVE_RADIUS.get();
        double r2 = r * r;
        for (BlockPos pos : stations(level)) {
            if (pos.distSqr(at) > r2 || !level.isLoaded(pos)) {
                continue;
            }
            if (level.getBlockEntity(pos) instanceof StationBlockEntity station && isLive(level, station)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isLive(ServerLevel level, StationBlockEntity station) {
        if (station.live()) {
            return true;
        }
        Map<BlockPos, Long> forced = FORCED.get(level);
        if (forced == null) {
            return false;
        }
        Long until = forced.get(station.getBlockPos());
        // A forced station stays live while game time is strictly before its end time. Expired
        // entries stay until stopForcingForTests or clear().
        return until != null && level.getGameTime() < until;
    }

    private static List<BlockPos> stations(ServerLevel level) {
        long now = level.getGameTime();
        Listing listing = LISTED.get(level);
        // Every query in the same tick shares one listing.
        if (listing == null || listing.tick() != now) {
            StationIndex index = StationIndex.of(level);
            List<BlockPos> out = new ArrayList<>(index.size());
            if (index.size() > 0) {
                // Only frequencies 875 to 1080 inclusive are listed, 206 in all. Stations on any
                // other frequency never count as live nearby.
                for (int f = Frequency.MIN; f <= Frequency.MAX; f++) {
                    for (StationIndex.Entry e : index.onFrequency(f)) {
                        out.add(e.pos());
                    }
                }
            }
            // Copied into an immutable list so callers can't change the cached listing.
            listing = new Listing(now, List.copyOf(out));
            LISTED.put(level, listing);
        }
        return listing.stations();
    }

    /** Test hook: treat the station at {@code pos} as live for {@code ticks} game ticks. */
    public static void forceLiveForTests(ServerLevel level, BlockPos pos, int ticks) {
        // The end time is now plus ticks: at tick 1000 with 20 ticks, live through tick 1019.
        FORCED.computeIfAbsent(level, l -> new HashMap<>())
                .put(pos.immutable(), level.getGameTime() + ticks);
    }

    /** Test hook: undo {@link #forceLiveForTests} for {@code pos}. */
    public static void stopForcingForTests(ServerLevel level, BlockPos pos) {
        Map<BlockPos, Long> forced = FORCED.get(level);
        if (forced != null) {
            forced.remove(pos);
        }
    }

    /**
     * Empties all per-level maps so ServerLevel keys don't outlive the server.
     */
    public static void clear() {
        LISTED.clear();
        FORCED.clear();
        TALLIES.clear();
    }
}
