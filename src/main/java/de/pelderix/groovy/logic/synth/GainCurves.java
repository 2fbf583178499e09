package de.pelderix.groovy.logic.synth;

/**
 * Velocity and master-volume gain curves. The velocity curve maps 1..100 to -30 dB..0 dB;
 * master volume is a quadratic amplitude curve.
 */
public final class GainCurves {
    /** Song velocity range: 1..100 spans this many dB. */
    public static final double VELOCITY_RANGE_DB = 30.0;

    /**
     * This is the amplitude root of -30 dB: 10^(-0.75) ≈ 0.178, which squares to ≈ 0.0316 at
     * velocity 1.
     */
    private static final double VELOCITY_FLOOR = StrictMath.pow(10, -VELOCITY_RANGE_DB / 40.0);
    // gain = (M * velocity + B)^2 over velocity >= 1.
    private static final double VELOCITY_M = (1.0 - VELOCITY_FLOOR) / 99.0;
    /**
     * B makes velocity 100 give x = 1, so the gain is exactly 1 (0 dB).
     */
    private static final double VELOCITY_B = 1.0 - 100.0 * VELOCITY_M;

    private GainCurves() {}

    /** Song velocity gain, 1..100; input is clamped to that range. */
    public static double velocity(int velocity) {
        int v = Math.max(1, Math.min(100, velocity));
        double x = VELOCITY_M * v + VELOCITY_B;
        return x * x;
    }

    /** Master volume gain, 0..100; input is clamped to that range. */
    public static double volume(int volume) {
        // Example: volume 50 gives 0.25.
        double x = Math.max(0, Math.min(100, volume)) / 100.0;
        return x * x;
    }
}
