package de.pelderix.groovy.logic.comfort;

/**
 * How long something steams after it is placed, and how strongly, measured in game ticks.
 */
public final class Steam {
    private Steam() {}

    /** Game ticks per second. */
    public static final int TICKS_PER_SECOND = 20;

    /** A placement time that is not known; it never steams. */
    public static final long UNKNOWN = -1L;

    /** The steaming window in ticks for a duration in seconds; negative durations count as zero. */
    public static long windowTicks(int warmSeconds) {
        // The multiplication is done in long, so even Integer.MAX_VALUE seconds cannot overflow.
        return Math.max(0, warmSeconds) * (long) TICKS_PER_SECOND;
    }

    /**
     * Whether something placed at {@code sinceGameTime} still steams at {@code gameTime}. An unknown
     * placement time, an empty window or a time before the placement never steams.
     */
    public static boolean steaming(long sinceGameTime, long gameTime, long window) {
        if (sinceGameTime < 0 || window <= 0 || gameTime < sinceGameTime) return false;
        // The window is half-open. With a window of 100 ticks, ages 0 to 99 steam and age 100 does
        // not.
        return gameTime - sinceGameTime < window;
    }

    /** Puffs during the first half of the window and during the second half. */
    public static final int PUFFS_FRESH = 3;
    public static final int PUFFS_COOLING = 2;

    /**
     * How many puffs to show at {@code gameTime}: more in the first half of the window, fewer in the
     * second, none outside it.
     */
    public static int puffs(long sinceGameTime, long gameTime, long window) {
        if (!steaming(sinceGameTime, gameTime, window)) return 0;
        long age = gameTime - sinceGameTime;
        // This compares age with window minus age instead of halving the window, so odd windows do
        // not round. With a window of 5, age 2 is fresh and age 3 is cooling.
        return age < window - age ? PUFFS_FRESH : PUFFS_COOLING;
    }
}
