/*
 * Defines the built-in pitched instruments and the built-in drum kit as constants made with
 * InstrumentSpec.builder, exposes them by id, and resolves ids through an InstrumentLookup.
 * Resolution has three steps: ask the lookup for the id, then for the fallback id of the track
 * kind, then use a built-in constant. Because KEYS and KIT are always set once the class has
 * loaded, instrument and kit never return null. The twelve KIT entries are listed in slot order
 * because LiveRenderer looks a voice up by slot ordinal and KitSpec.clamped takes replacement
 * voices from KIT by the same index.
 */
package de.pelderix.groovy.logic.synth;

import de.pelderix.groovy.logic.song.Instruments;
import de.pelderix.groovy.logic.song.TrackKind;

import java.util.List;
import java.util.Map;

/** The built-in synth instruments and drum kit. */
public final class Presets {

    private Presets() {
    }

    /**
     * Each preset is a separate immutable spec built once at class load and shared by every
     * caller.
     */
    public static final InstrumentSpec BASS = InstrumentSpec.builder(Waveform.SAW)
            .osc2(Waveform.TRIANGLE, 12, 0, 0.25)
            .adsr(0.004, 0.35, 0.7, 0.08)
            .filter(FilterMode.LOW_PASS, 260, 0.25).keyTrack(0.5)
            .filterEnv(1.8, 0.09)
            .gain(0.9).build();

    public static final InstrumentSpec KEYS = InstrumentSpec.builder(Waveform.SINE)
            .osc2(Waveform.TRIANGLE, 12, 0, 0.3)
            .adsr(0.003, 1.6, 0.25, 0.4)
            .filter(FilterMode.LOW_PASS, 2400, 0.1).keyTrack(0.6)
            .filterEnv(1.0, 0.25)
            .gain(0.55).build();

    public static final InstrumentSpec LEAD = InstrumentSpec.builder(Waveform.SAW)
            .osc2(Waveform.SQUARE, 12, 4, 0.3)
            .adsr(0.012, 0.3, 0.7, 0.25)
            .filter(FilterMode.LOW_PASS, 1600, 0.3).keyTrack(0.5)
            .filterEnv(1.2, 0.2)
            .gain(0.55).build();

    /**
     * The only preset that sets a pulse width before adding its second oscillator.
     */
    public static final InstrumentSpec PAD = InstrumentSpec.builder(Waveform.SAW)
            .pulseWidth(0.35)
            .osc2(Waveform.PULSE, 12, 7, 0.4)
            .adsr(0.7, 1.2, 0.8, 1.6)
            .filter(FilterMode.LOW_PASS, 900, 0.15).keyTrack(0.4)
            .filterEnv(0.8, 1.0)
            .gain(0.28).build();

    public static final InstrumentSpec PLUCK = InstrumentSpec.builder(Waveform.SAW)
            .adsr(0.001, 1.6, 0, 0.2)
            .filter(FilterMode.LOW_PASS, 700, 0.2).keyTrack(0.7)
            .filterEnv(2.5, 0.07)
            .gain(0.7).build();

    /**
     * The only preset that also sets an octave on the builder.
     */
    public static final InstrumentSpec BELL = InstrumentSpec.builder(Waveform.SINE)
            .osc2(Waveform.SINE, 17, 57, 0.22)
            .adsr(0.002, 2.2, 0, 1.2)
            .filter(FilterMode.LOW_PASS, 6000, 0)
            .gain(0.6).octave(1).build();

    /**
     * Takes the builder rather than a built spec, so each kit entry can end its chain with gain
     * and leave build to this helper.
     */
    private static KitSpec.DrumVoice drum(InstrumentSpec.Builder sound, double pitch, int chokeGroup) {
        return new KitSpec.DrumVoice(sound.build(), pitch, chokeGroup);
    }

    /**
     * All three toms share one recipe and differ only in pitch and decay. They use choke group 0,
     * so a new tom hit never cuts an earlier one.
     */
    private static KitSpec.DrumVoice tom(double pitch, double decay) {
        // With sustain 0, a kit hit fades out during its decay. LiveRenderer closes a kit voice's
        // gate after attack plus decay. For tom(43, 0.36) at 48000 Hz that is round(0.361 × 48000)
        // = 17328 frames, followed by the release time.
        return drum(InstrumentSpec.builder(Waveform.SINE)
                .osc2(Waveform.NOISE, 0, 0, 0.04)
                .adsr(0.001, decay, 0, 0.05)
                .filter(FilterMode.LOW_PASS, 3000, 0)
                .pitchEnv(7, 0.05)
                .gain(0.8), pitch, 0);
    }

    /** The built-in kit, one voice per drum slot in slot order. */
    public static final KitSpec KIT = new KitSpec(List.of(
            drum(InstrumentSpec.builder(Waveform.SINE)
                    .adsr(0.001, 0.45, 0, 0.05)
                    .filter(FilterMode.LOW_PASS, 2000, 0)
                    .pitchEnv(30, 0.022)
                    .gain(1.0), 29, 0),
            tom(43, 0.36),
            tom(48, 0.32),
            drum(InstrumentSpec.builder(Waveform.TRIANGLE)
                    .osc2(Waveform.NOISE, 0, 0, 0.6)
                    .adsr(0.001, 0.2, 0, 0.05)
                    .filter(FilterMode.LOW_PASS, 5200, 0.10)
                    .filterEnv(0.8, 0.05)
                    .pitchEnv(5, 0.03)
                    .gain(0.8), 54, 0),
            tom(53, 0.28),
            drum(InstrumentSpec.builder(Waveform.NOISE)
                    .adsr(0.002, 0.16, 0, 0.05)
                    .filter(FilterMode.BAND_PASS, 1200, 0.4)
                    .gain(0.75), 60, 0),
            drum(InstrumentSpec.builder(Waveform.TRIANGLE)
                    .osc2(Waveform.NOISE, 0, 0, 0.35)
                    .adsr(0.001, 0.045, 0, 0.02)
                    .filter(FilterMode.BAND_PASS, 1700, 0.3)
                    .gain(0.5), 74, 0),
            drum(InstrumentSpec.builder(Waveform.SQUARE)
                    .osc2(Waveform.SQUARE, 7, -20, 0.5)
                    .adsr(0.001, 0.28, 0, 0.05)
                    .filter(FilterMode.BAND_PASS, 800, 0.45)
                    .gain(0.3), 72.55, 0),
            drum(InstrumentSpec.builder(Waveform.NOISE)
                    .adsr(0.012, 0.07, 0, 0.02)
                    .filter(FilterMode.BAND_PASS, 6000, 0.2)
                    .gain(0.35), 60, 0),
            // the next two share choke group 1: each hit cuts the other
            drum(InstrumentSpec.builder(Waveform.NOISE)
                    .adsr(0.001, 0.05, 0, 0.02)
                    .filter(FilterMode.BAND_PASS, 8500, 0.45)
                    .gain(0.4), 60, 1),
            drum(InstrumentSpec.builder(Waveform.NOISE)
                    .adsr(0.001, 0.4, 0, 0.08)
                    .filter(FilterMode.BAND_PASS, 8000, 0.45)
                    .gain(0.32), 60, 1),
            drum(InstrumentSpec.builder(Waveform.NOISE)
                    .adsr(0.004, 1.5, 0, 0.3)
                    .filter(FilterMode.HIGH_PASS, 4500, 0.1)
                    .gain(0.22), 60, 0)));

    /**
     * Must stay below the six constants it names, because static fields initialise in declaration
     * order and Map.of rejects null values. Moved higher, it would fail class loading.
     */
    private static final Map<String, InstrumentSpec> INSTRUMENTS = Map.of(
            "groovy:bass", BASS,
            "groovy:keys", KEYS,
            "groovy:lead", LEAD,
            "groovy:pad", PAD,
            "groovy:pluck", PLUCK,
            "groovy:bell", BELL);

    /** The built-in instrument for the id, or null if not built in. */
    public static InstrumentSpec builtInInstrument(String id) {
        // An exact, case-sensitive match against the six ids above; any other id gives null.
        return INSTRUMENTS.get(id);
    }

    /** The built-in kit for the id, or null if not built in. */
    public static KitSpec builtInKit(String id) {
        // Only the one kit id matches. Calling equals on the literal makes a null id return null
        // rather than throw.
        return "groovy:kit".equals(id) ? KIT : null;
    }

    /**
     * The instrument for the id; if the lookup has none, the pitched fallback
     * instrument, and if that is missing too, the keys sound.
     */
    public static InstrumentSpec instrument(InstrumentLookup lookup, String id) {
        // The lookup is asked first, so it can supply or replace any id, built-in ones included.
        InstrumentSpec spec = lookup.instrument(id);
        // An unknown id falls back to whatever the lookup returns for the pitched-track fallback
        // id.
        if (spec == null)
            spec = lookup.instrument(Instruments.fallback(TrackKind.PITCH));
        // KEYS is the last resort, so a lookup that knows nothing still yields a playable sound.
        return spec != null ? spec : KEYS;
    }

    /** The kit for the id; falls back to the drum fallback kit, then to the built-in kit. */
    public static KitSpec kit(InstrumentLookup lookup, String id) {
        // Same three-step chain as instrument, using the drum-track fallback id and KIT.
        KitSpec kit = lookup.kit(id);
        if (kit == null)
            kit = lookup.kit(Instruments.fallback(TrackKind.DRUM));
        // LiveRenderer uses this result directly for every kit hit, so it must never be null.
        return kit != null ? kit : KIT;
    }
}
