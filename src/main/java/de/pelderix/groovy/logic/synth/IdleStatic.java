package de.pelderix.groovy.logic.synth;

import java.util.Arrays;

/**
 * Boombox idle static hiss: one-pole low-passed noise whose gain ramps linearly across each
 * rendered block. Pure logic.
 */
public final class IdleStatic {
    public static final double DEFAULT_VOLUME = 0.25;

    private static final double CUTOFF_HZ = 5000.0;
    private static final float AMPLITUDE = 0.3f;

    private final Xorshift32 noise;
    private final float hissCoefficient;
    private float hiss;
    private boolean ramped;
    private float lastGain;

    public IdleStatic(int seed, int sampleRate) {
        this.noise = new Xorshift32(seed);
        // One-pole factor for the cutoff. At 48000 Hz it is 1 - exp(-0.654) ≈ 0.48.
        this.hissCoefficient = (float) (1.0 - StrictMath.exp(-2.0 * Math.PI * CUTOFF_HZ / sampleRate));
    }

    /** Target gain for a volume; zero when volume is not positive. */
    public static float gain(double volume) {
        // Volumes above 1 cap at AMPLITUDE; a NaN volume yields 0.
        return volume > 0 ? (float) (AMPLITUDE * Math.min(1.0, volume)) : 0f;
    }

    /** Writes hiss into {@code frames} mono samples starting at {@code offset}. */
    public void render(float[] buf, int offset, int frames, double volume) {
        if (frames <= 0) return;
        float g = gain(volume);
        // The first block starts at its target gain. Later blocks ramp from the previous block's
        // gain so volume changes have no step.
        float g0 = ramped ? lastGain : g;
        ramped = true;
        lastGain = g;
        // Fully silent blocks skip the noise source, so the noise and filter state do not advance.
        if (g0 == 0f && g == 0f) {
            Arrays.fill(buf, offset, offset + frames, 0f);
            return;
        }
        for (int i = 0; i < frames; i++) {
            // k reaches exactly 1 on the last frame, so the block ends at g, where the next block
            // starts.
            float k = (float) (i + 1) / frames;
            float s = g0 + (g - g0) * k;
            hiss += hissCoefficient * ((float) noise.nextBipolar() - hiss);
            buf[offset + i] = hiss * s;
        }
    }
}
