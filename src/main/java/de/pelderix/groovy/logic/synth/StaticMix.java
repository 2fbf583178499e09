package de.pelderix.groovy.logic.synth;

/**
 * The noise-bleed mix: as the playback signal falls from {@link #FADE_START}
 * to 0, the clean music fades out and low-passed noise fades in to
 * {@link #STATIC_LEVEL} (about −10.5 dB), as an equal-power crossfade. The
 * noise is smoothed by a one-pole low-pass with its −3 dB point at
 * {@link #HISS_CUTOFF_HZ}. Gains ramp linearly within a block, so changing the
 * signal between blocks does not step.
 */
public final class StaticMix {

  /** Signal level below which the music fades into static. */
  public static final float FADE_START = 0.25f;
  /** Static gain at zero signal. */
  public static final float STATIC_LEVEL = 0.3f;
  /** Cutoff of the one-pole low-pass that smooths the static. */
  public static final double HISS_CUTOFF_HZ = 5_000;

  private final Xorshift32 noise;
  private final float hissCoefficient;
  private float hiss;
  private boolean ramped;
  private float lastMusic;
  private float lastStatic;

  public StaticMix(int seed, int sampleRate) {
    noise = new Xorshift32(seed);
    // One-pole coefficient for the hiss cutoff
    hissCoefficient = (float)
        (1 - StrictMath.exp(-2 * StrictMath.PI * HISS_CUTOFF_HZ / sampleRate));
  }

  /** Fade amount: 1 at signal 0 or below, 0 from {@link #FADE_START} up. */
  static double fade(double signal) {
    if (!(signal > 0)) {
      return 1; // also for NaN
    }
    if (signal >= FADE_START) {
      return 0;
    }
    // Linear in the signal. A signal of 0.125 gives 0.5, so the music gain is cos(π/4) ≈ 0.707 and
    // the static gain is 0.3 · 0.707 ≈ 0.212.
    return (FADE_START - signal) / FADE_START;
  }

  /** The music gain: 0 at signal 0, 1 from {@link #FADE_START} up (equal-power). */
  public static float musicGain(double signal) {
    double t = fade(signal);
    // An exact 1 outside the fade lets apply recognise the pass-through case.
    return t == 0 ? 1 : (float) StrictMath.cos(t * Math.PI / 2);
  }

  /**
   * The static gain: 0 from {@link #FADE_START} up, rising to
   * {@link #STATIC_LEVEL} at signal 0 (equal-power).
   */
  public static float staticGain(double signal) {
    double t = fade(signal);
    return t == 0 ? 0 : (float) (STATIC_LEVEL * StrictMath.sin(t * Math.PI / 2));
  }

  /**
   * Crossfades {@code buf} in place between the music it holds and static.
   * Gains ramp sample-linearly from the previous block's values to the ones
   * for {@code signal}. Call this once per block.
   *
   * @throws IndexOutOfBoundsException if {@code offset}/{@code frames} do not
   *     fit in the buffer
   */
  public void apply(float[] buf, int offset, int frames, float signal) {
    if (frames <= 0) {
      return;
    }
    float musicNow = musicGain(signal);
    float staticNow = staticGain(signal);
    // The first call has no previous gains, so it starts at the target gains instead of ramping
    // from zero.
    float musicStart = ramped ? lastMusic : musicNow;
    float staticStart = ramped ? lastStatic : staticNow;
    ramped = true;
    lastMusic = musicNow;
    lastStatic = staticNow;
    // Full music with no static leaves the buffer unchanged. The noise generator and hiss filter
    // do not advance here, so static resumes from their held state.
    if (musicStart == 1 && musicNow == 1 && staticStart == 0 && staticNow == 0) {
      return;
    }

    for (int i = 0; i < frames; i++) {
      // The ramp reaches the new gains on the last sample of the block
      float k = (i + 1) / (float) frames;
      float m = musicStart + (musicNow - musicStart) * k;
      float n = staticStart + (staticNow - staticStart) * k;
      hiss += hissCoefficient * ((float) noise.nextBipolar() - hiss);
      buf[offset + i] = buf[offset + i] * m + hiss * n;
    }
  }
}
