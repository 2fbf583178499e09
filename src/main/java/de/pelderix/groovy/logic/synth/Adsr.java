package de.pelderix.groovy.logic.synth;

/**
 * Internal per-voice ADSR envelope: exponential, one-pole, additive recursion
 * {@code v = base[stage] + coef[stage] * v} with targets 1.3 (attack), just below the sustain
 * level (decay) and -0.001 (release).
 */
final class Adsr {
    // Overshoot ratios of the exponential approach: each stage aims past its end level by this
    // fraction so that it reaches the end level within the stage's time.
    static final double ATTACK_RATIO = 0.3;
    static final double DECAY_RELEASE_RATIO = 0.001;

    private static final int IDLE = 0;
    private static final int ATTACK = 1;
    private static final int DECAY = 2;
    private static final int SUSTAIN = 3;
    private static final int RELEASE = 4;

    private int stage = IDLE;
    private double out;
    private double sustain;
    private double attackCoef, attackBase;
    private double decayCoef, decayBase;
    private double releaseCoef, releaseBase;

    void set(double attackSamples, double decaySamples, double sustain, double releaseSamples) {
        this.sustain = sustain;
        attackCoef = coef(attackSamples, ATTACK_RATIO);
        attackBase = (1.0 + ATTACK_RATIO) * (1.0 - attackCoef);
        decayCoef = coef(decaySamples, DECAY_RELEASE_RATIO);
        // The decay target sits 0.001 below sustain so the curve crosses sustain, and the clamp in
        // next() then settles it exactly.
        decayBase = (sustain - DECAY_RELEASE_RATIO) * (1.0 - decayCoef);
        releaseCoef = coef(releaseSamples, DECAY_RELEASE_RATIO);
        // Release aims at -0.001 so the output actually crosses zero and reaches IDLE; a target of
        // 0 would only approach it.
        releaseBase = (0 - DECAY_RELEASE_RATIO) * (1.0 - releaseCoef);
        // Reconfiguring cuts any sounding note: the stage returns to IDLE and the output to 0.
        stage = IDLE;
        out = 0;
    }

    /** Per-sample factor reaching {@code ratio}-overshoot of its target in {@code samples}. */
    static double coef(double samples, double ratio) {
        // Zero or negative samples give a factor of 0, so the stage jumps to its target in one
        // sample. Example for attack from 0: the distance to 1.3 shrinks to 0.3 after the given
        // samples, so the output hits 1.0 on time.
        return samples <= 0 ? 0 : StrictMath.exp(-StrictMath.log((1.0 + ratio) / ratio) / samples);
    }

    void gateOn() {
        // Output is not reset, so a retrigger restarts the attack from the current level.
        stage = ATTACK;
    }

    void gateOff() {
        // An idle envelope stays idle rather than entering release at level 0.
        if (stage != IDLE) stage = RELEASE;
    }

    boolean idle() {
        return stage == IDLE;
    }

    double next() {
        switch (stage) {
            case ATTACK:
                out = attackBase + out * attackCoef;
                if (out >= 1.0) {
                    out = 1.0;
                    stage = DECAY;
                }
                break;
            case DECAY:
                out = decayBase + out * decayCoef;
                if (out <= sustain) {
                    out = sustain;
                    stage = SUSTAIN;
                }
                break;
            case SUSTAIN:
                break;
            case RELEASE:
                out = releaseBase + out * releaseCoef;
                if (out <= 0) {
                    out = 0;
                    stage = IDLE;
                }
                break;
            default:
                break;
        }
        return out;
    }
}
