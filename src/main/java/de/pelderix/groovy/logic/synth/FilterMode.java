package de.pelderix.groovy.logic.synth;

/** Per-voice filter response modes. */
public enum FilterMode {
    /**
     * LOW_PASS is the builder default and the fallback used by clamped().
     */
    LOW_PASS,
    BAND_PASS,
    HIGH_PASS
}
