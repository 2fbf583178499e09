package de.pelderix.groovy.logic.synth;

/**
 * The output safety net: transparent below 0.5, then a tanh knee so any mix
 * stays within [-1, 1] instead of clipping hard.
 */
public final class SoftLimiter {

    public static final double KNEE = 0.5;

    private SoftLimiter() {
    }

    /** Identity below the knee, smooth compression above it, never beyond [-1, 1]. */
    public static float apply(double x) {
        // x != x is true only for NaN.
        if (x != x)
            return 0f;   // NaN becomes silence
        double a = Math.abs(x);
        if (a <= KNEE)
            return (float) x;
        // The curve is continuous at the knee, where tanh(0) = 0 and the slope is 1. For example,
        // x = 1.0 gives 0.5 + 0.5 * tanh(1) ≈ 0.881.
        double y = KNEE + (1.0 - KNEE) * StrictMath.tanh((a - KNEE) / (1.0 - KNEE));
        // Rounding can push the result to 1.0; clamp so it never exceeds full scale.
        float f = (float) Math.min(1.0, y);
        // The curve is symmetric, so negative input mirrors the positive curve.
        return x < 0 ? -f : f;
    }
}
