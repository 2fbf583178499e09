package de.pelderix.groovy.client.audio;

/**
 * Re-seek detector: reports when the actual playback position has stayed more
 * than {@link #THRESHOLD_SECONDS} away from the expected one for
 * {@link #SUSTAIN_TICKS} consecutive ticks, after an initial settling period of
 * {@link #SETTLE_TICKS} ticks.
 */
public final class DriftCheck {
    /** Position difference, in seconds, that counts as drift. */
    public static final double THRESHOLD_SECONDS = 0.15;

    /** Consecutive drifted ticks before a re-seek is reported. */
    public static final int SUSTAIN_TICKS = 10;

    /** Ticks after creation during which no drift is judged. */
    public static final int SETTLE_TICKS = 20;

    private int age;
    private int over;

    /** Whether two positions are further apart than the threshold. */
    public static boolean drifted(double expectedSeconds, double actualSeconds) {
        // Strictly greater, so a gap of exactly 0.15 seconds is not drift.
        return Math.abs(expectedSeconds - actualSeconds) > THRESHOLD_SECONDS;
    }

    /**
     * Called once per tick; {@code true} means drift has sustained long enough
     * — re-seek now. Paused playback or an unknown position (NaN) resets the
     * sustain count.
     */
    public boolean tick(double expectedSeconds, double actualSeconds, boolean paused) {
        // This returns before age advances, so settling counts only ticks that are not paused and
        // have known positions.
        if (paused || Double.isNaN(actualSeconds) || Double.isNaN(expectedSeconds)) {
            over = 0;
            return false;
        }
        // The first 20 judged ticks return false. The earliest true is on the 30th, after ticks 21
        // to 30 all drift.
        if (++age <= SETTLE_TICKS) return false;
        over = drifted(expectedSeconds, actualSeconds) ? over + 1 : 0;
        // Stays true on every further drifted tick, because over keeps growing until a tick is
        // back within the threshold.
        return over >= SUSTAIN_TICKS;
    }
}
