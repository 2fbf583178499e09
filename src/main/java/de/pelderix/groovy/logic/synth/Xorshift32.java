/*
 * Produces pseudo-random doubles from a 32-bit state that each call shifts and xors.
 */
package de.pelderix.groovy.logic.synth;

/** Marsaglia's xorshift32: a deterministic noise source, the same stream for the same seed. */
final class Xorshift32 {

    private int state;

    Xorshift32(int seed) {
        reseed(seed);
    }

    /** Seed 0 would stay 0 for ever, so it takes a fixed non-zero state instead. */
    void reseed(int seed) {
        state = seed != 0 ? seed : 0x9E3779B9;
    }

    /** Uniform in [-1, 1). */
    double nextBipolar() {
        int x = state;
        x ^= x << 13;
        x ^= x >>> 17;
        x ^= x << 5;
        state = x;
        // Dividing by 2^31 maps every int, from -2^31 to 2^31-1, into [-1, 1).
        return x / 2147483648.0;
    }
}
