/*
 * Holds one synth patch as immutable record fields and checks them against fixed per-field ranges.
 * validate reports every null enum and every out-of-range or NaN number as a text message without
 * changing anything, while clamped returns a repaired copy using the same bounds, with nulls and
 * NaNs replaced by Builder defaults. The Builder starts from defaults that all lie inside those
 * ranges, and its setters store values unchecked, so range handling happens only in validate and
 * clamped.
 */
package de.pelderix.groovy.logic.synth;

import java.util.ArrayList;
import java.util.List;

/**
 * Declarative patch for the internal instrument bank. All times are seconds; cutoff is Hz;
 * {@code gain} is linear.
 */
public record InstrumentSpec(
        Waveform wave,
        double pulseWidth,
        Waveform wave2,
        int osc2Semitones,
        double osc2Cents,
        double osc2Mix,
        double attack,
        double decay,
        double sustain,
        double release,
        FilterMode filter,
        double cutoff,
        double resonance,
        double keyTrack,
        double filterEnvOctaves,
        double filterDecay,
        double pitchEnvSemitones,
        double pitchEnvDecay,
        double gain,
        int octave) {

    /**
     * Shared upper bound for release in both validate and clamped.
     */
    public static final double MAX_RELEASE_SECONDS = 2.0;

    /** Range diagnostics: one message per missing or out-of-range field. */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        // Null enums are reported here; clamped replaces them with the Builder defaults SINE, SINE
        // and LOW_PASS.
        if (wave == null) errors.add("wave: missing");
        if (wave2 == null) errors.add("wave2: missing");
        if (filter == null) errors.add("filter: missing");
        // These bounds are repeated in clamped; changing one list without the other lets a clamped
        // copy still fail validate.
        range(errors, "pulseWidth", pulseWidth, 0.05, 0.95);
        range(errors, "osc2Semitones", osc2Semitones, -24, 24);
        range(errors, "osc2Cents", osc2Cents, -100, 100);
        range(errors, "osc2Mix", osc2Mix, 0, 1);
        range(errors, "attack", attack, 0, 10);
        range(errors, "decay", decay, 0, 10);
        range(errors, "sustain", sustain, 0, 1);
        range(errors, "release", release, 0, MAX_RELEASE_SECONDS);
        range(errors, "cutoff", cutoff, 20, 20000);
        range(errors, "resonance", resonance, 0, 0.9);
        range(errors, "keyTrack", keyTrack, 0, 1);
        range(errors, "filterEnvOctaves", filterEnvOctaves, -8, 8);
        range(errors, "filterDecay", filterDecay, 0.001, 10);
        range(errors, "pitchEnvSemitones", pitchEnvSemitones, -48, 48);
        range(errors, "pitchEnvDecay", pitchEnvDecay, 0.001, 2);
        range(errors, "gain", gain, 0, 2);
        // Int fields widen to double, so an octave of 4 is reported as "octave: 4.0 is outside
        // -3.0 to 3.0".
        range(errors, "octave", octave, -3, 3);
        return errors;
    }

    /** Returns a copy with every range-checked field clamped into its valid range. */
    public InstrumentSpec clamped() {
        // A fresh Builder supplies the fallback for null enums and NaN numbers, with SINE as its
        // wave.
        Builder d = builder(Waveform.SINE);
        // The two int fields pass through clamp as doubles and are cast back; ints are never NaN
        // and their bounds are whole numbers, so the cast is exact.
        return new InstrumentSpec(
                wave != null ? wave : d.wave,
                clamp(pulseWidth, 0.05, 0.95, d.pulseWidth),
                wave2 != null ? wave2 : d.wave2,
                (int) clamp(osc2Semitones, -24, 24, d.osc2Semitones),
                clamp(osc2Cents, -100, 100, d.osc2Cents),
                clamp(osc2Mix, 0, 1, d.osc2Mix),
                clamp(attack, 0, 10, d.attack),
                clamp(decay, 0, 10, d.decay),
                clamp(sustain, 0, 1, d.sustain),
                clamp(release, 0, MAX_RELEASE_SECONDS, d.release),
                filter != null ? filter : d.filter,
                clamp(cutoff, 20, 20000, d.cutoff),
                clamp(resonance, 0, 0.9, d.resonance),
                clamp(keyTrack, 0, 1, d.keyTrack),
                clamp(filterEnvOctaves, -8, 8, d.filterEnvOctaves),
                clamp(filterDecay, 0.001, 10, d.filterDecay),
                clamp(pitchEnvSemitones, -48, 48, d.pitchEnvSemitones),
                clamp(pitchEnvDecay, 0.001, 2, d.pitchEnvDecay),
                clamp(gain, 0, 2, d.gain),
                (int) clamp(octave, -3, 3, d.octave));
    }

    static double clamp(double value, double min, double max, double fallback) {
        // Math.min and Math.max would pass NaN through, so it goes to the fallback instead;
        // infinities clamp to the nearest bound. Resonance 1.2 gives 0.9, and a NaN cutoff gives
        // 20000.
        if (Double.isNaN(value)) return fallback;
        return Math.max(min, Math.min(max, value));
    }

    static void range(List<String> errors, String field, double value, double min, double max) {
        // Written as a negated in-range test so NaN, which fails every comparison, is reported as
        // out of range.
        if (!(value >= min && value <= max)) {
            errors.add(field + ": " + value + " is outside " + min + " to " + max);
        }
    }

    /** Starts a spec with the given wave; other fields start at the builder defaults. */
    public static Builder builder(Waveform wave) {
        // A null wave is accepted here and only surfaces in validate or clamped.
        return new Builder(wave);
    }

    /** Builder with defaults: osc2 mixed off, short attack, full sustain, low-pass cutoff 20000. */
    public static final class Builder {
        private final Waveform wave;
        private double pulseWidth = 0.5;
        private Waveform wave2 = Waveform.SINE;
        private int osc2Semitones;
        private double osc2Cents;
        private double osc2Mix;
        private double attack = 0.005;
        private double decay = 0.1;
        private double sustain = 1.0;
        private double release = 0.05;
        private FilterMode filter = FilterMode.LOW_PASS;
        private double cutoff = 20000;
        private double resonance;
        private double keyTrack;
        private double filterEnvOctaves;
        private double filterDecay = 0.1;
        private double pitchEnvSemitones;
        private double pitchEnvDecay = 0.05;
        private double gain = 1.0;
        private int octave;

        private Builder(Waveform wave) {
            this.wave = wave;
        }

        public Builder pulseWidth(double width) {
            this.pulseWidth = width;
            return this;
        }

        public Builder osc2(Waveform wave2, int semitones, double cents, double mix) {
            this.wave2 = wave2;
            this.osc2Semitones = semitones;
            this.osc2Cents = cents;
            this.osc2Mix = mix;
            return this;
        }

        public Builder adsr(double attack, double decay, double sustain, double release) {
            this.attack = attack;
            this.decay = decay;
            this.sustain = sustain;
            this.release = release;
            return this;
        }

        public Builder filter(FilterMode mode, double cutoff, double resonance) {
            this.filter = mode;
            this.cutoff = cutoff;
            this.resonance = resonance;
            return this;
        }

        public Builder keyTrack(double keyTrack) {
            this.keyTrack = keyTrack;
            return this;
        }

        public Builder filterEnv(double octaves, double decay) {
            this.filterEnvOctaves = octaves;
            this.filterDecay = decay;
            return this;
        }

        public Builder pitchEnv(double semitones, double decay) {
            this.pitchEnvSemitones = semitones;
            this.pitchEnvDecay = decay;
            return this;
        }

        public Builder gain(double gain) {
            this.gain = gain;
            return this;
        }

        public Builder octave(int octave) {
            this.octave = octave;
            return this;
        }

        /**
         * No range check happens here; InstrumentTable.Builder runs validate and clamped on a spec
         * before storing it.
         */
        public InstrumentSpec build() {
            return new InstrumentSpec(
                    wave, pulseWidth, wave2, osc2Semitones, osc2Cents, osc2Mix, attack, decay,
                    sustain, release, filter, cutoff, resonance, keyTrack, filterEnvOctaves,
                    filterDecay, pitchEnvSemitones, pitchEnvDecay, gain, octave);
        }
    }
}
