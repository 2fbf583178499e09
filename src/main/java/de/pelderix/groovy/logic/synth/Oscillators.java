package de.pelderix.groovy.logic.synth;

/**
 * Shared waveform generators for the voice renderers: a table sine, a closed-form
 * triangle, and polyBLEP-corrected saw and pulse, all evaluated sample by sample.
 */
final class Oscillators {

    private Oscillators() {
    }

    private static final int SINE_BITS = 12;
    /**
     * The table has 4096 steps per cycle.
     */
    private static final int SINE_SIZE = 1 << SINE_BITS;

    // One extra guard entry so the interpolation never reads past the edge.
    private static final double[] SINE = new double[SINE_SIZE + 1];

    static {
        for (int i = 0; i <= SINE_SIZE; i++) {
            // StrictMath keeps the table bit-identical on every platform.
            SINE[i] = StrictMath.sin(2.0 * Math.PI * i / SINE_SIZE);
        }
    }

    /** Sine via a small table with linear interpolation; {@code t} is the phase in [0, 1). */
    static double sine(double t) {
        double x = t * SINE_SIZE;
        // t must be in [0, 1). At t = 1.0, i is 4096 and i + 1 reads past the guard entry, and a
        // negative t indexes below zero.
        int i = (int) x;
        double frac = x - i;
        double a = SINE[i];
        return a + (SINE[i + 1] - a) * frac;
    }

    /** Unit-amplitude triangle from the phase in [0, 1). */
    static double triangle(double t) {
        // The wave starts at 0, peaks at +1 at t = 0.25, and reaches -1 at t = 0.75.
        if (t < 0.25)
            return 4.0 * t;
        if (t < 0.75)
            return 2.0 - 4.0 * t;
        return 4.0 * t - 4.0;
    }

    /** polyBLEP-corrected sawtooth: naive ramp minus the band-limiting correction at the wrap. */
    static double saw(double t, double dt) {
        // dt is the phase step per sample, frequency divided by sample rate.
        return 2.0 * t - 1.0 - polyBlep(t, dt);
    }

    /**
     * polyBLEP-corrected pulse with the given duty {@code width} in (0, 1). The
     * plain pulse has a net DC of {@code 2*width - 1}; it is subtracted so the
     * wave has zero mean at any duty.
     */
    static double pulse(double t, double dt, double width) {
        double v = t < width ? 1.0 : -1.0;
        v += polyBlep(t, dt);
        // The falling edge sits at t = width. The phase is shifted so polyBlep sees that edge at
        // 0/1.
        double t2 = t - width;
        if (t2 < 0.0)
            t2 += 1.0;
        v -= polyBlep(t2, dt);
        // With width 0.25, the mean is 0.25 - 0.75 = -0.5, so 0.5 is added back.
        return v - (2.0 * width - 1.0);   // remove the duty-dependent DC offset
    }

    /** polyBLEP correction term for a discontinuity at phase 0/1 with per-sample step {@code dt}. */
    static double polyBlep(double t, double dt) {
        // The correction only touches samples within one dt of the wrap. Everywhere else it is 0.
        if (t < dt) {
            double x = t / dt;
            return x + x - x * x - 1.0;
        }
        if (t > 1.0 - dt) {
            double x = (t - 1.0) / dt;
            return x * x + x + x + 1.0;
        }
        return 0.0;
    }
}
