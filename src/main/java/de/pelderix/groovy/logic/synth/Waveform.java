package de.pelderix.groovy.logic.synth;

/** The six oscillator shapes an instrument may use. */
public enum Waveform {
  SINE,
  TRIANGLE,
  SAW,
  SQUARE,
  /** Pulse with width from the instrument's {@code pulseWidth}. */
  PULSE,
  /**
   * Ignores pitch and draws from a generator reseeded for each voice.
   */
  NOISE
}
