package de.pelderix.groovy.logic.speaker;

/** Cone pulse kernel: nearest-speaker pick and wall-push factor. */
public final class ConePulse {
    /** Pulse range in blocks. */
    public static final double RANGE_BLOCKS = 4.0;
    /** Nominal wall push is one pixel. */
    public static final double MAX_PUSH_PIXELS = 1.0;
    public static final int REFRESH_TICKS = 10;

    public static final int MAX_LOUDNESS = 15;

    private ConePulse() {}

    /**
     * Push factor in [0,1]: loudness clamped to 0..MAX_LOUDNESS, scaled by gain capped at 1.
     * Zero at loudness 0 or gain <= 0.
     */
    public static double push(int loudness, double gain) {
        // The negated test also sends a NaN gain to zero. Example: push(8, 0.5) = 8/15 * 0.5 ≈
        // 0.267 pixels, and a gain above 1 counts as 1.
        if (!(gain > 0)) return 0.0;
        int v = Math.max(0, Math.min(MAX_LOUDNESS, loudness));
        return MAX_PUSH_PIXELS * ((double) v / MAX_LOUDNESS) * Math.min(1.0, gain);
    }

    /**
     * Index of the nearest valid squared distance within range; negative entries are invalid.
     * Returns -1 when none qualifies.
     */
    public static int nearest(double[] distanceSquared) {
        int best = -1;
        // Starting from the squared range (16) folds the range check into the comparison, so no
        // separate bound test is needed.
        double bestD = RANGE_BLOCKS * RANGE_BLOCKS;
        for (int i = 0; i < distanceSquared.length; i++) {
            double d = distanceSquared[i];
            if (d < 0) continue;
            // A distance exactly at the range limit qualifies, but only while nothing was picked
            // yet. Among equal distances the strict less-than keeps the lowest index.
            if (d < bestD || (best < 0 && d == bestD)) {
                best = i;
                bestD = d;
            }
        }
        return best;
    }
}
