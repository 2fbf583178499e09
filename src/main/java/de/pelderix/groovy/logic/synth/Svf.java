/*
 * Filters a voice's samples one at a time. reset sets mode and damping, setCutoff turns the cutoff
 * into coefficients, and process steps the two integrator states. setCutoff must run before
 * process, since a1 to a3 start at zero.
 */
package de.pelderix.groovy.logic.synth;

/**
 * A state-variable filter in the trapezoidal (zero-delay feedback) form, which stays stable up to
 * the highest cutoff a voice sets. Resonance 0 gives damping 2, resonance 0.9 damping 0.2.
 */
final class Svf {

    private FilterMode mode = FilterMode.LOW_PASS;
    private double k = 2;
    private double a1;
    private double a2;
    private double a3;
    private double ic1;
    private double ic2;

    /** Sets mode and resonance and clears the state, so a replayed voice starts the same. */
    void reset(FilterMode mode, double resonance) {
        this.mode = mode;
        k = 2 * (1 - resonance);
        ic1 = 0;
        ic2 = 0;
    }

    /** The cutoff as a fraction of the sample rate; the state is kept. */
    void setCutoff(double cutoffOverSampleRate) {
        // Example: a cutoff of 0.25 gives g = tan(pi/4) = 1; with k = 2, a1 = 1/(1 + 1*3) = 0.25,
        // and a2 and a3 are 0.25 too.
        double g = StrictMath.tan(StrictMath.PI * cutoffOverSampleRate);
        a1 = 1 / (1 + g * (g + k));
        a2 = g * a1;
        a3 = g * a2;
    }

    double process(double x) {
        double v3 = x - ic2;
        double v1 = a1 * ic1 + a2 * v3;
        double v2 = ic2 + a2 * ic1 + a3 * v3;
        // Trapezoidal update of the two integrator states, which carry the filter from one sample
        // to the next.
        ic1 = 2 * v1 - ic1;
        ic2 = 2 * v2 - ic2;
        return switch (mode) {
            case LOW_PASS -> v2;
            // Scaled by the damping so the peak passes at unit gain whatever the resonance.
            case BAND_PASS -> k * v1;
            case HIGH_PASS -> x - k * v1 - v2;
        };
    }
}
