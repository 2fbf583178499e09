/*
 * Each getter reads one server-config value but falls back to a built-in default while the spec is
 * not loaded. For example, stationRange is 8 blocks and delayTicks is 10 until loading.
 */
package de.pelderix.groovy.live;

import de.pelderix.groovy.config.ServerConfig;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Reads the live settings of the server config, with fallbacks while it is not loaded. */
public final class LiveSettings {

    private LiveSettings() {}

    /**
     * An unloaded config counts as enabled, so only a loaded config with the flag off returns
     * false.
     */
    public static boolean enabled() {
        return !ServerConfig.SPEC.isLoaded() || ServerConfig.LIVE_ENABLED.get();
    }

    public static int stationRange() {
        return get(ServerConfig.LIVE_STATION_RANGE, 8);
    }

    public static int delayTicks() {
        return get(ServerConfig.LIVE_DELAY_TICKS, 10);
    }

    public static int maxNotesPerSecond() {
        return get(ServerConfig.LIVE_MAX_NOTES_PER_SECOND, 32);
    }

    public static int maxPerformers() {
        return get(ServerConfig.LIVE_MAX_PERFORMERS, 4);
    }

    private static int get(ModConfigSpec.IntValue value, int fallback) {
        return ServerConfig.SPEC.isLoaded() ? value.get() : fallback;
    }
}
