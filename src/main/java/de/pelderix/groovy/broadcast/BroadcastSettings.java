package de.pelderix.groovy.broadcast;

import de.pelderix.groovy.config.ServerConfig;
import de.pelderix.groovy.logic.reception.Reception;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Groovy's own tuning for the broadcast system. */
public final class BroadcastSettings {

    /** Extra blocks beyond a reception's range used as a sync margin. */
    public static final int SYNC_MARGIN = 8;

    private BroadcastSettings() {
    }

    /**
     * Until the per-world server config loads, these getters return built-in defaults: base range
     * 96, 32 per segment, 8 segments, hearing distance 24.
     */
    public static int baseRange() {
        return get(ServerConfig.STATION_BASE_RANGE, 96);
    }

    public static boolean broadcastWhenUnloaded() {
        // Before the config loads, broadcasting while unloaded counts as on.
        return ServerConfig.SPEC.isLoaded()
                ? ServerConfig.STATION_BROADCAST_WHEN_UNLOADED.get() : true;
    }

    public static int rangePerSegment() {
        return get(ServerConfig.MAST_RANGE_PER_SEGMENT, 32);
    }

    public static int maxSegments() {
        return get(ServerConfig.MAST_MAX_SEGMENTS, 8);
    }

    public static int hearingDistance() {
        return get(ServerConfig.RADIO_HEARING_DISTANCE, 24);
    }

    /** Transmitter reach for the given mast height. */
    public static int range(int segments) {
        return Reception.range(baseRange(), segments, rangePerSegment(),
                maxSegments());
    }

    /** The config value once the server config is loaded, else the fallback. */
    private static int get(ModConfigSpec.IntValue value,
            int fallback) {
        // Checked on every call, so the defaults apply only before the spec loads.
        return ServerConfig.SPEC.isLoaded() ? value.get() : fallback;
    }
}
