package de.pelderix.groovy.logic.synth;

/**
 * One sounding note: one or two oscillators → SVF → ADSR, with pitch and
 * filter envelopes stepped every {@link #CONTROL_PERIOD} frames. Rendering is
 * a function of the planned voice and the frame, so seeking replays voices
 * from their start and lands in the same state.
 */
final class Voice {

  /** Frames between control-rate updates (~0.3 ms at 48 kHz). */
  static final int CONTROL_PERIOD = 16;

  /** Oscillators whose per-sample phase increment reaches this are silenced. */
  private static final double MAX_INCREMENT = 0.45;
  /** Upper bound for the cutoff relative to the sample rate. */
  private static final double MAX_CUTOFF = 0.38;
  /** Floor for the swept cutoff. */
  private static final double MIN_CUTOFF_HZ = 10;

  private final Adsr env = new Adsr();
  private final Svf svf = new Svf();
  private final Xorshift32 rng = new Xorshift32(1);

  PlannedVoice plan;
  private int sampleRate;
  private Waveform wave1;
  private Waveform wave2;
  private boolean osc2On;
  private double mix1;
  private double mix2;
  private double pulseWidth;
  private double baseSemis;
  private double ratio2;
  private double cutoffBase;
  private double pitchEnv;
  private double pitchCoef;
  private double filterEnv;
  private double filterCoef;
  private double phase1;
  private double phase2;
  private double inc1;
  private double inc2;
  private double gain;
  private long start;
  private long gateOff;
  private long end;
  private long cutAt;
  private int fadeSamples;

  /**
   * Resets every field from the plan, so a pooled instance carries no state over from its previous
   * note.
   */
  void start(PlannedVoice p, int sampleRate, int fadeSamples) {
    InstrumentSpec s = p.spec;
    this.plan = p;
    this.sampleRate = sampleRate;
    this.fadeSamples = fadeSamples;
    wave1 = s.wave();
    wave2 = s.wave2();
    osc2On = s.osc2Mix() > 0;
    mix1 = 1 - s.osc2Mix();
    mix2 = s.osc2Mix();
    pulseWidth = s.pulseWidth();
    baseSemis = p.midi + 12.0 * s.octave();
    ratio2 = StrictMath.pow(2, (s.osc2Semitones() + s.osc2Cents() / 100.0) / 12.0);
    // Key tracking reads the sounding pitch
    cutoffBase = s.cutoff() * StrictMath.pow(2, s.keyTrack() * (baseSemis - 60) / 12.0);
    pitchEnv = s.pitchEnvSemitones();
    // Decay factor per control step. For example, a 0.1 s decay at 48 kHz multiplies by
    // exp(−16/4800) ≈ 0.9967 every 16 frames.
    pitchCoef = StrictMath.exp(-CONTROL_PERIOD / (s.pitchEnvDecay() * sampleRate));
    filterEnv = s.filterEnvOctaves();
    filterCoef = StrictMath.exp(-CONTROL_PERIOD / (s.filterDecay() * sampleRate));
    phase1 = 0;
    phase2 = 0;
    gain = p.gain;
    start = p.start;
    gateOff = p.gateOff;
    end = p.end;
    cutAt = p.cutAt;

    env.set(s.attack() * sampleRate, s.decay() * sampleRate, s.sustain(), s.release() * sampleRate);
    svf.reset(s.filter(), s.resonance());
    // Reseeding per voice makes the noise repeat exactly when the voice is replayed after a seek.
    rng.reseed(p.seed);
    updatePitch();
    updateCutoff();
  }

  long end() {
    return end;
  }

  long start() {
    return start;
  }

  /**
   * Closes the gate early at {@code at} (not before the voice start) and
   * shortens the end to the release. A voice whose gate already closes at or
   * before {@code at} is left untouched.
   */
  void releaseAt(long at) {
    if (at >= gateOff) {
      return;
    }
    gateOff = Math.max(at, start);
    end = Math.min(end, gateOff + (long) Math.ceil(plan.spec.release() * sampleRate) + 1);
  }

  /**
   * Fades the voice out to silence over the cut-fade window from {@code at}
   * (not before the voice start). A cut at or after the voice end or the cut
   * already pending is a no-op.
   */
  void cutAt(long at) {
    if (at >= end || at >= cutAt) {
      return;
    }
    cutAt = Math.max(at, start);
    end = Math.min(end, cutAt + fadeSamples);
  }

  /** True once a cut is pending. */
  boolean isCut() {
    return cutAt != Long.MAX_VALUE;
  }

  /**
   * Adds the voice's samples for block
   * {@code [blockStart, blockStart+frames)} into {@code mix}; frames outside
   * the voice window are skipped. Control-rate stepping happens at voice ages
   * divisible by {@link #CONTROL_PERIOD} so it is seek-invariant.
   */
  void render(float[] mix, long blockStart, int frames) {
    long from = Math.max(blockStart, start);
    long to = Math.min(blockStart + frames, end);
    for (long n = from; n < to; n++) {
      long age = n - start;
      // The gate opens on the first frame. No control step runs at age 0, since start() has
      // already set pitch and cutoff.
      if (age == 0) {
        env.gateOn();
      } else if ((age & (CONTROL_PERIOD - 1)) == 0) {
        control();
      }
      if (n == gateOff) {
        env.gateOff();
      }

      double x = osc(wave1, phase1, inc1);
      if (osc2On) {
        x = mix1 * x + mix2 * osc(wave2, phase2, inc2);
      }
      phase1 += inc1;
      if (phase1 >= 1) {
        phase1 -= Math.floor(phase1);
      }
      phase2 += inc2;
      if (phase2 >= 1) {
        phase2 -= Math.floor(phase2);
      }

      double amplitude = env.next() * gain;
      if (n >= cutAt) {
        // Linear fade from full level at cutAt down to 1/fadeSamples on the last frame before end.
        amplitude *= (double) (cutAt + fadeSamples - n) / fadeSamples;
      }
      mix[(int) (n - blockStart)] += (float) (svf.process(x) * amplitude);
    }
  }

  private void control() {
    if (pitchEnv != 0) {
      pitchEnv *= pitchCoef;
      // Snapping tiny values to 0 stops further pitch updates.
      if (Math.abs(pitchEnv) < 1e-4) {
        pitchEnv = 0;
      }
      updatePitch();
    }
    if (filterEnv != 0) {
      filterEnv *= filterCoef;
      if (Math.abs(filterEnv) < 1e-4) {
        filterEnv = 0;
      }
      updateCutoff();
    }
  }

  private void updatePitch() {
    // MIDI 69 is 440 Hz. A baseSemis of 57 gives 220 Hz, an increment of about 0.00458 at 48 kHz.
    double hz = 440.0 * StrictMath.pow(2, (baseSemis + pitchEnv - 69) / 12.0);
    inc1 = hz / sampleRate;
    inc2 = inc1 * ratio2;
  }

  private void updateCutoff() {
    // Without a filter envelope the precomputed key-tracked base is reused
    double hz = filterEnv == 0 ? cutoffBase : cutoffBase * StrictMath.pow(2, filterEnv);
    // The cutoff stays between 10 Hz and 0.38 of the sample rate, which is 18240 Hz at 48 kHz.
    double fc = Math.max(MIN_CUTOFF_HZ / sampleRate, Math.min(MAX_CUTOFF, hz / sampleRate));
    svf.setCutoff(fc);
  }

  private double osc(Waveform wave, double t, double dt) {
    return switch (wave) {
      // At or above 0.45 cycles per sample (21600 Hz at 48 kHz), pitched shapes output silence.
      // Noise ignores the increment.
      case SINE -> dt < MAX_INCREMENT ? Oscillators.sine(t) : 0;
      case TRIANGLE -> dt < MAX_INCREMENT ? Oscillators.triangle(t) : 0;
      case SAW -> dt < MAX_INCREMENT ? Oscillators.saw(t, dt) : 0;
      case SQUARE -> dt < MAX_INCREMENT ? Oscillators.pulse(t, dt, 0.5) : 0;
      case PULSE -> dt < MAX_INCREMENT ? Oscillators.pulse(t, dt, pulseWidth) : 0;
      case NOISE -> rng.nextBipolar();
    };
  }
}
