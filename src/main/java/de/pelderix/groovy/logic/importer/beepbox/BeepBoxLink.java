/*
 * Turns the text of a BeepBox share link into a BeepBoxSong, or into a LinkResult that says why it
 * can't. decode trims the input and turns away JSON-looking or oversized text. It skips a URL up
 * to its '#' and hands the rest to a Decoder. The Decoder reads the version character, then
 * one-letter tags each followed by Base64 digits, and keeps all song state in its own fields,
 * including an instrument cursor that `T` advances and later tags write to. Before version 9 it
 * also keeps Legacy records that are reconverted into envelopes and effect bits whenever one of
 * their inputs changes. Bar and pattern blocks are read bit by bit through BitReader, with
 * RecentPitches and a recent-shape list carrying state from note to note.
 */
package de.pelderix.groovy.logic.importer.beepbox;

import de.pelderix.groovy.logic.importer.IssueCode;
import de.pelderix.groovy.logic.song.SongLimits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes BeepBox share links. Input that looks like a pasted JSON save
 * file gets its own {@link LinkResult#isJson() case}; forks and versions
 * outside [{@link #OLDEST_VERSION}, {@link #LATEST_VERSION}] are reported
 * as unsupported. Past that gate, any failure (truncation, unexpected
 * characters, out-of-range values) is a
 * {@link IssueCode#MALFORMED MALFORMED} with a character position, not a
 * crash.
 *
 * <p>Settings that don't affect the notes are read and skipped; the legacy
 * settings of versions before 9 are converted as they are read.
 */
public final class BeepBoxLink {

    /**
     * Holds only static members; the private constructor keeps it from being instantiated.
     */
    private BeepBoxLink() {}

    /** The outcome of {@link #decode}: a song, or a reason it isn't one. */
    public record LinkResult(BeepBoxSong song, IssueCode error, String detail) {
        /**
         * Detail that marks JSON input; isJson needs this exact string together with
         * UNRECOGNIZED_INPUT, so other unrecognized results, such as blank input or nothing after
         * '#', are not JSON.
         */
        public static final String JSON_DETAIL = "BeepBox JSON, not a link";

        public LinkResult {
            // A null detail becomes the empty string, so isJson and callers can compare detail
            // without a null check.
            detail = detail == null ? "" : detail;
        }

        public boolean ok() {
            // Success is judged by the song alone; the error factory always passes a null song.
            return song != null;
        }

        /** True when the input looks like a pasted JSON save file. */
        public boolean isJson() {
            return error == IssueCode.UNRECOGNIZED_INPUT && JSON_DETAIL.equals(detail);
        }

        static LinkResult of(BeepBoxSong song) {
            // A success has no error code and an empty detail.
            return new LinkResult(song, null, "");
        }

        static LinkResult error(IssueCode code, String detail) {
            // A failure has a null song, so ok() is false.
            return new LinkResult(null, code, detail);
        }
    }

    // Constants
    static final int LATEST_VERSION = 9;
    /**
     * The version is the Base64 value of the first character, so only '2' to '9' pass; anything
     * else is UNSUPPORTED_VERSION before any tag is read.
     */
    static final int OLDEST_VERSION = 2;

    /**
     * Indexed by instrument type, CHIP to SUPERSAW below; instrument() uses it to name the type.
     */
    static final String[] INSTRUMENT_TYPE_NAMES = {
            "chip", "FM", "noise", "spectrum", "drumset", "harmonics", "PWM", "Picked String", "supersaw"
    };
    /**
     * Indexed by Instrument.chipWave, which waveTag clamps to this array's length.
     */
    static final String[] CHIP_WAVE_NAMES = {
            "rounded", "triangle", "square", "1/4 pulse", "1/8 pulse", "sawtooth", "double saw", "double pulse",
            "spiky"
    };
    /**
     * Indexed by Instrument.chipNoise, used for NOISE instruments.
     */
    static final String[] CHIP_NOISE_NAMES = {"retro", "white", "clang", "buzz", "hollow"};
    /**
     * Key names from C upward; the decoded key is clamped to an index of this list.
     */
    public static final List<String> KEY_NAMES = List.of(
            "C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B");
    /**
     * Indexed by the FX_* bit numbers; instrument() emits the names in EFFECT_ORDER, not in this
     * order.
     */
    static final String[] EFFECT_NAMES = {
            "reverb", "chorus", "panning", "distortion", "bitcrusher", "note filter", "echo", "pitch shift", "detune",
            "vibrato", "transition type", "chord type"
    };
    /**
     * Steps per beat for each rhythm index; rhythm 1 gives 4 steps, so a legacy duration of 2
     * steps becomes 2 * 24 / 4 = 12 parts.
     */
    static final int[] RHYTHM_STEPS_PER_BEAT = {3, 4, 6, 8, 24};
    /**
     * Instrument type numbers as stored after a `T` tag; INSTRUMENT_TYPE_COUNT bounds the
     * validated range 0..8.
     */
    static final int CHIP = 0, FM = 1, NOISE = 2, SPECTRUM = 3, DRUMSET = 4, HARMONICS = 5, PWM = 6,
            PICKED_STRING = 7, SUPERSAW = 8, INSTRUMENT_TYPE_COUNT = 9;
    /**
     * Effect numbers are bit positions in Instrument.effects; EFFECT_COUNT gives the 12-bit mask
     * applied to them.
     */
    static final int FX_REVERB = 0, FX_CHORUS = 1, FX_PANNING = 2, FX_DISTORTION = 3, FX_BITCRUSHER = 4,
            FX_NOTE_FILTER = 5, FX_ECHO = 6, FX_PITCH_SHIFT = 7, FX_DETUNE = 8, FX_VIBRATO = 9,
            FX_TRANSITION = 10, FX_CHORD = 11, EFFECT_COUNT = 12;
    /** Order in which effect names are listed. */
    static final int[] EFFECT_ORDER = {
            FX_TRANSITION, FX_CHORD, FX_PITCH_SHIFT, FX_DETUNE, FX_VIBRATO, FX_NOTE_FILTER, FX_DISTORTION,
            FX_BITCRUSHER, FX_PANNING, FX_CHORUS, FX_ECHO, FX_REVERB
    };
    /**
     * Note times are counted in parts, 24 per beat, so a bar of 8 beats spans 192 parts.
     */
    static final int PARTS_PER_BEAT = 24;
    /**
     * Limits for song and instrument settings; counts and ranges are mostly passed to clamp as
     * exclusive upper bounds, while the MIN/MAX pairs bound validateRange inclusively.
     */
    static final int TEMPO_MIN = 30, TEMPO_MAX = 300, BEATS_PER_BAR_MIN = 3, BEATS_PER_BAR_MAX = 16,
            BAR_COUNT_MIN = 1, BAR_COUNT_MAX = 128, INSTRUMENT_COUNT_MIN = 1, LAYERED_INSTRUMENT_COUNT_MAX = 4,
            PATTERN_INSTRUMENT_COUNT_MAX = 10, PITCH_CHANNEL_COUNT_MIN = 1, PITCH_CHANNEL_COUNT_MAX = 10,
            NOISE_CHANNEL_COUNT_MIN = 0, NOISE_CHANNEL_COUNT_MAX = 5, PITCH_OCTAVES = 7, KEY_COUNT = 12,
            SCALE_COUNT = 12, MAX_CHORD_SIZE = 4, NOTE_SIZE_MAX = 3, VOLUME_RANGE = 8, PAN_CENTER = 4, PAN_MAX = 8,
            CHORD_COUNT = 4, CHORD_SIMULTANEOUS = 0, CHORD_STRUM = 1, CHORD_ARPEGGIO = 2, CHORD_CUSTOM_INTERVAL = 3,
            TRANSITION_COUNT = 5, TRANSITION_NORMAL = 0, TRANSITION_INTERRUPT = 1, TRANSITION_SLIDE_IN_PATTERN = 4,
            VIBRATO_COUNT = 5, UNISON_COUNT = 9, OPERATOR_COUNT = 4, OPERATOR_AMPLITUDE_MAX = 15,
            OPERATOR_FREQUENCY_COUNT = 15, FEEDBACK_COUNT = 18;
    /**
     * Carrier count per FM algorithm; its length of 13 bounds the `A` tag, and
     * convertLegacySettings treats the first that many operators as carriers.
     */
    static final int[] ALGORITHM_CARRIER_COUNT = {1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 4};
    /**
     * More setting ranges; the control-point counts and bit widths fix the block sizes read by the
     * `S` and `H` tags.
     */
    static final int FILTER_TYPE_COUNT = 3,
            FILTER_FREQ_RANGE = 34, FILTER_GAIN_RANGE = 15, FILTER_MAX_POINTS = 8, FADE_IN_RANGE = 10,
            FADE_OUT_TICKS_COUNT = 11, PITCH_SHIFT_RANGE = 25, DETUNE_MAX = 18, DISTORTION_RANGE = 8,
            BITCRUSHER_FREQ_RANGE = 14, BITCRUSHER_QUANTIZATION_RANGE = 8, CHORUS_RANGE = 4, ECHO_SUSTAIN_RANGE = 8,
            ECHO_DELAY_RANGE = 24, REVERB_RANGE = 4, PULSE_WIDTH_RANGE = 8, SUPERSAW_DYNAMISM_MAX = 6,
            SUPERSAW_SPREAD_MAX = 12, SUPERSAW_SHAPE_MAX = 6, STRING_SUSTAIN_RANGE = 15, DRUM_COUNT = 12,
            MAX_ENVELOPE_COUNT = 12, SPECTRUM_CONTROL_POINTS = 30, SPECTRUM_CONTROL_POINT_BITS = 3,
            HARMONICS_CONTROL_POINTS = 28, HARMONICS_CONTROL_POINT_BITS = 3;

    // region modulation targets

    /** Envelope kinds used in {@link #ENVELOPE_TYPE}. */
    static final int ENV_NOTE_SIZE = 0, ENV_NONE = 1, ENV_PUNCH = 2, ENV_FLARE = 3, ENV_TWANG = 4,
            ENV_SWELL = 5, ENV_TREMOLO = 6, ENV_TREMOLO2 = 7, ENV_DECAY = 8;

    /** Envelope index to envelope kind ({@code ENV_*}). */
    static final int[] ENVELOPE_TYPE = {
            ENV_NONE, ENV_NOTE_SIZE,
            ENV_PUNCH, ENV_FLARE, ENV_FLARE, ENV_FLARE,
            ENV_TWANG, ENV_TWANG, ENV_TWANG,
            ENV_SWELL, ENV_SWELL, ENV_SWELL,
            ENV_TREMOLO, ENV_TREMOLO, ENV_TREMOLO,
            ENV_TREMOLO2, ENV_TREMOLO2, ENV_TREMOLO2,
            ENV_DECAY, ENV_DECAY, ENV_DECAY
    };
    /**
     * 21 envelope indices; envelopeFromLegacyIndex clamps to this bound, and index 0 is of kind
     * ENV_NONE while index 1 is of kind ENV_NOTE_SIZE.
     */
    static final int ENVELOPE_COUNT = ENVELOPE_TYPE.length;
    /**
     * Named envelope indices, positions in ENVELOPE_TYPE rather than kinds; for example
     * ENVELOPE_TREMOLO2 is index 13, whose kind is ENV_TREMOLO.
     */
    static final int ENVELOPE_NONE = 0, ENVELOPE_NOTE_SIZE = 1, ENVELOPE_TWANG_2 = 7, ENVELOPE_TREMOLO2 = 13,
            ENVELOPE_TREMOLO5 = 16, ENVELOPE_DECAY_1 = 18, ENVELOPE_DECAY_2 = 19, ENVELOPE_DECAY_3 = 20;

    /**
     * An envelope target.
     *
     * @param computes   whether the target's value is computed
     * @param isFilter   whether the index selects a note-filter point
     * @param maxCount   number of usable indices
     * @param effect     effect bit that must be set for this target (or -1)
     * @param compatible instrument types the target applies to (or null for all)
     */
    private record Target(String name, boolean computes, boolean isFilter, int maxCount, int effect,
            int[] compatible) {}

    /** Envelope targets, indexed as in share links. */
    private static final Target[] TARGETS = {
            new Target("none", false, false, 1, -1, null),
            new Target("noteVolume", true, false, 1, -1, null),
            new Target("pulseWidth", true, false, 1, -1, new int[] {PWM, SUPERSAW}),
            new Target("stringSustain", true, false, 1, -1, new int[] {PICKED_STRING}),
            new Target("unison", true, false, 1, -1, new int[] {CHIP, HARMONICS, PICKED_STRING}),
            new Target("operatorFrequency", true, false, OPERATOR_COUNT, -1, new int[] {FM}),
            new Target("operatorAmplitude", true, false, OPERATOR_COUNT, -1, new int[] {FM}),
            new Target("feedbackAmplitude", true, false, 1, -1, new int[] {FM}),
            new Target("pitchShift", true, false, 1, FX_PITCH_SHIFT, null),
            new Target("detune", true, false, 1, FX_DETUNE, null),
            new Target("vibratoDepth", true, false, 1, FX_VIBRATO, null),
            new Target("noteFilterAllFreqs", true, true, 1, FX_NOTE_FILTER, null),
            new Target("noteFilterFreq", true, true, FILTER_MAX_POINTS, FX_NOTE_FILTER, null),
            new Target("noteFilterGain", false, true, FILTER_MAX_POINTS, FX_NOTE_FILTER, null),
            new Target("supersawDynamism", true, false, 1, -1, new int[] {SUPERSAW}),
            new Target("supersawSpread", true, false, 1, -1, new int[] {SUPERSAW}),
            new Target("supersawShape", true, false, 1, -1, new int[] {SUPERSAW})
    };
    /**
     * Indices into TARGETS used by convertLegacySettings; they must stay in step with the array's
     * order.
     */
    private static final int TARGET_NONE = 0, TARGET_NOTE_VOLUME = 1, TARGET_PULSE_WIDTH = 2,
            TARGET_OPERATOR_AMPLITUDE = 6, TARGET_FEEDBACK_AMPLITUDE = 7, TARGET_NOTE_FILTER_ALL_FREQS = 11;

    // endregion
    // region escaping

    private static final int[] BASE64 = new int[128];

    static {
        // Every ASCII character outside the alphabet maps to -1, which valueAt reports as an
        // unexpected character.
        Arrays.fill(BASE64, -1);
        // Digit values: '0'-'9' are 0-9, 'a'-'z' 10-35, 'A'-'Z' 36-61, '-' 62 and '_' 63.
        String alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_";
        for (int i = 0; i < alphabet.length(); i++) {
            BASE64[alphabet.charAt(i)] = i;
        }
        // '.' reads as the same value as '-'.
        BASE64['.'] = 62;
    }

    /**
     * Tag letters that, where a tag is expected, report the link as a variant rather than as
     * malformed.
     */
    private static final String FORK_TAGS = "DGMNORUX";
    /**
     * Detail for UNSUPPORTED_VARIANT results raised by the tag loop.
     */
    private static final String FORK_DETAIL = "a BeepBox fork (JummBox?)";
    /**
     * Largest interval magnitude accepted for one pitch; the interval walk steps pitch by pitch,
     * so this bounds that loop.
     */
    private static final int MAX_PITCH_STEP = 2048;

    /** Settings of a pre-version-9 instrument, converted by
     * {@link Decoder#convertLegacySettings(Instrument, Legacy)}. Null fields use
     * the defaults (filterCutoff: 6 for chip, 10 otherwise). */
    private static final class Legacy {
        /**
         * Null means the link never gave the setting; convertLegacySettings then applies its
         * per-type default.
         */
        Integer filterCutoff, filterEnvelope, pulseEnvelope, feedbackEnvelope;
        /**
         * Per-operator legacy envelope indices set by `E`; null until then.
         */
        int[] operatorEnvelopes;
    }

    /**
     * Checked only on the first character, where these lowercase letters would otherwise be read
     * as versions above 9.
     */
    private static String forkName(char tag) {
        return switch (tag) {
            case 'd' -> "Dogebox2";
            case 'g' -> "GoldBox";
            case 'j' -> "JummBox";
            case 'u' -> "UltraBox";
            default -> null;
        };
    }

    // endregion

    public static LinkResult decode(String link) {
        // Null and blank input are unrecognized rather than malformed, with an empty detail.
        if (link == null || link.isBlank()) {
            return LinkResult.error(IssueCode.UNRECOGNIZED_INPUT, "");
        }
        // The length limit applies to the raw text, before any trimming.
        if (link.length() > SongLimits.MAX_IMPORT_TEXT_CHARS) {
            return LinkResult.error(IssueCode.INPUT_TOO_LARGE, "");
        }
        // begin and end bound the part of link still in play; the Decoder reads only the
        // characters in [begin, end).
        int begin = 0;
        int end = link.length();
        // Trims every character up to and including space, control characters too, from both ends.
        while (end > begin && link.charAt(end - 1) <= ' ') {
            end--;
        }
        while (begin < end && link.charAt(begin) <= ' ') {
            begin++;
        }
        // A '{' as the first visible character means a JSON save file, reported through
        // JSON_DETAIL so isJson can tell it apart.
        if (begin < end && link.charAt(begin) == '{') {
            return LinkResult.error(IssueCode.UNRECOGNIZED_INPUT, LinkResult.JSON_DETAIL);
        }

        // Skip everything up to the fragment marker of a URL.
        int hash = link.indexOf('#', begin);
        // Only the first '#' counts; for text such as 'host/#9n31' begin moves to the '9'.
        if (hash >= 0 && hash < end) {
            begin = hash + 1;
        }
        // Whitespace after the '#' is skipped and one more '#' is accepted, so '# 9...' and
        // '##9...' both start at the version character.
        while (begin < end && link.charAt(begin) <= ' ') {
            begin++;
        }
        if (begin < end && link.charAt(begin) == '#') {
            begin++;
        }
        // Nothing left after the marker is unrecognized input, not a truncated song.
        if (begin >= end) {
            return LinkResult.error(IssueCode.UNRECOGNIZED_INPUT, "");
        }
        // JSON can also follow the '#'.
        if (link.charAt(begin) == '{') {
            return LinkResult.error(IssueCode.UNRECOGNIZED_INPUT, LinkResult.JSON_DETAIL);
        }
        // Failure carries its own code and detail; any other RuntimeException from decoding is
        // reported as MALFORMED 'unreadable data' instead of escaping to the caller.
        try {
            return LinkResult.of(new Decoder(link, begin, end).decode());
        } catch (Failure f) {
            return LinkResult.error(f.code, f.detail);
        } catch (RuntimeException e) {
            return LinkResult.error(IssueCode.MALFORMED, "unreadable data");
        }
    }

    /**
     * Exception used to abort decoding with an issue code; it is caught only by decode.
     */
    private static final class Failure extends RuntimeException {
        final IssueCode code;
        final String detail;

        Failure(IssueCode code, String detail) {
            // The arguments are message, cause, enableSuppression and writableStackTrace, so no
            // stack trace is captured and throwing stays cheap.
            super(detail, null, false, false);
            this.code = code;
            this.detail = detail;
        }
    }

    // region data model

    private static final class Instrument {
        /**
         * Mutable state of one instrument; only type, chipWave, chipNoise and effects reach the
         * result through instrument(), while the rest feed envelope checks and legacy conversion.
         */
        int type = CHIP, chipWave = 2, chipNoise = 1;
        /** Effect bits (bit N = effect #N). */
        int effects = 0;
        /**
         * Instruments created with new Instrument() keep these values until setTypeAndReset
         * overrides chord and the other per-type settings.
         */
        int chord = CHORD_STRUM, vibrato = 0, pan = PAN_CENTER, algorithm = 0;
        /**
         * Envelopes added so far; addEnvelope caps it at MAX_ENVELOPE_COUNT.
         */
        int envelopeCount = 0;
        /**
         * Note-filter point count; filter envelope targets accept only indices below it.
         */
        int noteFilterPoints = 0;

        void setTypeAndReset(int newType) {
            // Called for `T`, for the default channels and for pre-version-6 instrument counts;
            // algorithm, chipWave and chipNoise keep their old values unless the new type sets
            // them.
            type = newType;
            effects = 0;
            noteFilterPoints = 0;
            pan = PAN_CENTER;
            vibrato = 0;
            envelopeCount = 0;
            // Per-type defaults.
            switch (newType) {
                case CHIP -> {
                    chipWave = 2;
                    chord = CHORD_ARPEGGIO;
                }
                case FM -> {
                    chord = CHORD_CUSTOM_INTERVAL;
                    algorithm = 0;
                }
                case NOISE -> {
                    chipNoise = 1;
                    chord = CHORD_ARPEGGIO;
                }
                case SPECTRUM, DRUMSET, HARMONICS -> chord = CHORD_SIMULTANEOUS;
                case PWM, SUPERSAW -> chord = CHORD_ARPEGGIO;
                case PICKED_STRING -> chord = CHORD_STRUM;
                // Callers validate the type first; if reached, decode reports it as MALFORMED
                // 'unreadable data' through its RuntimeException handler.
                default -> throw new IllegalStateException();
            }
            // Any chord mode other than simultaneous needs the chord effect bit, so CHIP ends up
            // with the bit set and SPECTRUM with it clear.
            if (chord != CHORD_SIMULTANEOUS) {
                effects |= 1 << FX_CHORD;
            }
        }
    }

    /**
     * A decoded note: pitches are absolute, and each pin array has one more entry than its shape
     * has pins, entry 0 being the note start with time 0, interval 0 and the initial size.
     */
    private static final class Note {
        final int[] pitches, pinTimes, pinIntervals, pinSizes;
        final int start;
        /**
         * True only for version-9 notes that start at part 0 and carry the flag bit.
         */
        final boolean continuesLastPattern;

        Note(int[] pitches, int start, int[] pinTimes, int[] pinIntervals, int[] pinSizes, boolean continues) {
            this.pitches = pitches;
            this.start = start;
            this.pinTimes = pinTimes;
            this.pinIntervals = pinIntervals;
            this.pinSizes = pinSizes;
            this.continuesLastPattern = continues;
        }
    }

    private static final class Pattern {
        /**
         * Notes in bar order; instruments holds 0-based instrument indices and starts as the first
         * instrument alone.
         */
        List<Note> notes = new ArrayList<>();
        List<Integer> instruments = new ArrayList<>(List.of(0));
    }

    private static final class Channel {
        /**
         * In whole octaves; noise channels are kept at 0.
         */
        int octave = 0;
        final List<Instrument> instruments = new ArrayList<>();
        final List<Pattern> patterns = new ArrayList<>();
        /** Per bar, the 1-based pattern number (0 = silence). */
        final List<Integer> bars = new ArrayList<>();
    }

    /**
     * A note shape without pitches, kept in the recent-shape list so later notes can reuse it;
     * pinTimes are cumulative parts from the note start, length equals the last pin time, and
     * bendCount counts pins with the bend flag.
     */
    private record Shape(
            int pitchCount, int initialSize, boolean[] pinBends, int[] pinTimes, int[] pinSizes, int length,
            int bendCount) {}

    // endregion
    // region decoding

    private static final class Decoder {
        /**
         * Single use: each Decoder reads one link from pos up to end and builds all song state as
         * it goes.
         */
        private final String link;
        private final int end;
        /**
         * Index of the next unread character; bit blocks are read by BitReader over their own
         * range, and pos then jumps past them.
         */
        private int pos;
        /**
         * Notes decoded across all patterns and channels, checked against
         * SongLimits.MAX_IMPORT_SOURCE_EVENTS.
         */
        private int notesRead;

        private int version;
        /**
         * Set once from version; each is true when the version is below the number in its name.
         */
        private boolean beforeThree, beforeFour, beforeFive, beforeSix, beforeSeven, beforeEight, beforeNine;

        // song-level defaults
        private int key, loopStart, loopLength, tempo, beatsPerBar, barCount, patternsPerChannel, rhythm;
        /**
         * Layered mode lets one pattern use up to 4 instruments at once; pattern-instrument mode
         * makes each pattern list its own instruments.
         */
        private boolean layeredInstruments, patternInstruments;
        /**
         * Pitch channels come first in channels, noise channels after them.
         */
        private int pitchChannelCount, noiseChannelCount;

        /**
         * Holds pitchChannelCount + noiseChannelCount entries after `n`; before version 9
         * initToDefault fills it first.
         */
        private final List<Channel> channels = new ArrayList<>();

        /** Per channel, the pre-version-9 settings of the instruments. */
        private List<List<Legacy>> legacyCache;
        /**
         * Legacy reverb level from `m`; nonzero turns reverb on in later `T` and `c` tags, and
         * zero clears reverb in pre-version-9 `q`.
         */
        private int legacyGlobalReverb;

        /** Instrument cursor, advanced by `T`. */
        private int instrumentChannel, instrumentIndex = -1;

        /**
         * begin must index the version character and end lie just past the last character to read.
         */
        Decoder(String link, int begin, int end) {
            this.link = link;
            this.pos = begin;
            this.end = end;
        }

        // -- positions and errors

        private Failure malformed(String what, int at) {
            // Positions are reported 1-based, so index 0 prints as 'character 1'.
            return new Failure(IssueCode.MALFORMED, what + " at character " + (at + 1));
        }

        private Failure malformed(String what) {
            // Blames the character at pos, the next unread one.
            return malformed(what, pos);
        }

        /** Next character as a Base64 digit. */
        private int next() {
            // Reading past end is a truncation error, reported at end itself.
            if (pos >= end) {
                throw malformed("the song ends too early", end);
            }
            int value = valueAt(pos);
            pos++;
            return value;
        }

        private int valueAt(int index) {
            char c = link.charAt(index);
            // Non-ASCII characters and ASCII outside the alphabet both fail at their own position.
            int value = c < 128 ? BASE64[c] : -1;
            if (value < 0) {
                throw malformed("unexpected character '" + printable(c) + "'", index);
            }
            return value;
        }

        private static String printable(char c) {
            // Control and non-ASCII characters are shown by their U+ code, so the message stays
            // printable.
            return c >= 0x20 && c < 0x7F ? String.valueOf(c) : String.format("U+%04X", (int) c);
        }

        // -- bit reading

        /** A bit reader over the next {@code length} Base64 characters. */
        private BitReader bits(int length) {
            // Checks that the whole block is present before any bit is read; pos is not moved, so
            // each caller adds length afterwards.
            if (length < 0 || length > end - pos) {
                throw malformed("the song ends inside a block of " + length + " characters");
            }
            return new BitReader(pos, pos + length);
        }

        /** One character's six bits are read most-significant first. */
        private final class BitReader {
            /**
             * from and to are character indices bounding the block; index counts the bits read
             * from its start.
             */
            private final int from, to;
            private long index;

            BitReader(int from, int to) {
                this.from = from;
                this.to = to;
            }

            private int bit() {
                // Bit 6k+j comes from character from+k, bit 5-j; 'b' (value 11, binary 001011)
                // yields 0, 0, 1, 0, 1, 1.
                long charIndex = from + index / 6;
                // Running past the block is malformed even if more characters follow in the link.
                if (charIndex >= to) {
                    throw malformed("a pattern or bar block ends too early", to - 1);
                }
                int value = valueAt((int) charIndex);
                int shift = 5 - (int) (index % 6);
                index++;
                return (value >> shift) & 1;
            }

            int read(int bitCount) {
                // Bits are assembled most significant first; counts above 30 are refused so the
                // result stays a non-negative int.
                if (bitCount > 30) {
                    throw malformed("a bad bit count", from);
                }
                int result = 0;
                // A count of 0 reads nothing and returns 0, which is how channels with a single
                // instrument use zero index bits.
                while (bitCount > 0) {
                    result = (result << 1) + bit();
                    bitCount--;
                }
                return result;
            }

            /**
             * Caps the widening prefix so every shift and the sum stay within int range.
             */
            private static final int MAX_LONG_TAIL_BITS = 24;

            int readLongTail(int minValue, int minBits) {
                // Each leading 1 bit adds 1 << numBits and widens the tail; a 0 ends the prefix
                // and numBits more bits are added on top. With (1, 3), '0101' gives 1 + 5 = 6, and
                // '10 0110' gives 1 + 8 + 6 = 15.
                int result = minValue, numBits = minBits;
                while (bit() == 1) {
                    result += 1 << numBits;
                    if (++numBits > MAX_LONG_TAIL_BITS) {
                        throw malformed("a number too large", from);
                    }
                }
                while (numBits > 0) {
                    numBits--;
                    if (bit() == 1) {
                        result += 1 << numBits;
                    }
                }
                return result;
            }

            int readPartDuration() {
                // Durations in parts, at least 1; with no prefix they cover 1..8.
                return readLongTail(1, 3);
            }

            /** Before version 7 durations start with 2 bits. */
            int readLegacyPartDuration() {
                // The result is in rhythm steps, which callers convert to parts with stepsPerBeat.
                return readLongTail(1, 2);
            }

            int readPinCount() {
                // At least 1, so every shape has one or more pins.
                return readLongTail(1, 0);
            }

            int readPitchInterval() {
                // A leading 1 bit makes the interval negative; its magnitude is at least 1.
                return read(1) == 1 ? -readLongTail(1, 3) : readLongTail(1, 3);
            }
        }

        // endregion
        // region helpers

        /** Clamps a value to [min, max - 1]. */
        private static int clamp(int min, int max, int value) {
            // max is exclusive: clamp(0, 12, 15) gives 11 and clamp(30, 301, 20) gives 30.
            --max;
            return value <= max ? (value >= min ? value : min) : max;
        }

        /** Rejects a value outside [min, max] as malformed. */
        private int validateRange(int min, int max, int value, String what) {
            // Both bounds are inclusive; the error points at the last character read.
            if (min > value || value > max) {
                throw malformed(what + " " + value + " out of range", Math.max(0, pos - 1));
            }
            return value;
        }

        private static int neededBits(int maxValue) {
            // Bit length of maxValue: neededBits(0) is 0, neededBits(2) and neededBits(3) are 2,
            // neededBits(4) is 3.
            return 32 - Integer.numberOfLeadingZeros(maxValue);
        }

        private int channelCount() {
            return pitchChannelCount + noiseChannelCount;
        }

        private boolean isNoise(int channelIndex) {
            return channelIndex >= pitchChannelCount;
        }

        /** The largest instrument count a channel may have. */
        private int maxInstrumentsPerChannel() {
            // With both flags off a channel has exactly one instrument; with pattern instruments
            // on the limit is 10.
            return Math.max(layeredInstruments ? LAYERED_INSTRUMENT_COUNT_MAX : 1,
                    patternInstruments ? PATTERN_INSTRUMENT_COUNT_MAX : 1);
        }

        /** The largest instrument count a pattern may use. */
        private int maxInstrumentsPerPattern(Channel channel) {
            // Only layered mode allows more than one instrument per pattern, and never more than
            // the channel has.
            return layeredInstruments ? Math.min(LAYERED_INSTRUMENT_COUNT_MAX, channel.instruments.size()) : 1;
        }

        private Channel channel(int index) {
            // Channel indices come from link data, so a bad one is reported as malformed rather
            // than as an index error.
            if (index < 0 || index >= channels.size()) {
                throw malformed("no channel " + (index + 1), Math.max(0, pos - 1));
            }
            return channels.get(index);
        }

        private Instrument firstInstrument(int channelIndex) {
            Channel channel = channel(channelIndex);
            // Channels added by `n` start with no instruments, so the per-channel tags of old
            // versions can meet an empty list.
            if (channel.instruments.isEmpty()) {
                throw malformed("channel " + (channelIndex + 1) + " has no instrument", Math.max(0, pos - 1));
            }
            return channel.instruments.getFirst();
        }

        /** The instrument under the cursor. */
        private Instrument current() {
            Channel channel = channel(instrumentChannel);
            // instrumentIndex is -1 until the first `T`, so any cursor-bound tag before it fails
            // here.
            if (instrumentIndex < 0 || instrumentIndex >= channel.instruments.size()) {
                throw malformed("an instrument setting before its instrument", Math.max(0, pos - 1));
            }
            return channel.instruments.get(instrumentIndex);
        }

        private Legacy legacy(int channel, int instrument) {
            // Same checks as channel and current, applied to legacyCache, which exists only before
            // version 9.
            if (channel < 0 || channel >= legacyCache.size()) {
                throw malformed("no channel " + (channel + 1), Math.max(0, pos - 1));
            }
            List<Legacy> list = legacyCache.get(channel);
            if (instrument < 0 || instrument >= list.size()) {
                throw malformed("no instrument " + (instrument + 1), Math.max(0, pos - 1));
            }
            return list.get(instrument);
        }

        private Legacy currentLegacy() {
            // The Legacy record under the instrument cursor.
            return legacy(instrumentChannel, instrumentIndex);
        }

        private void extendLegacyCache() {
            // Adds a list holding one Legacy for each channel not yet covered; instrumentCountTag
            // grows these lists to the instrument count. Channels removed by `n` keep their cache
            // entries.
            for (int i = legacyCache.size(); i < channelCount(); i++) {
                List<Legacy> list = new ArrayList<>();
                for (int j = 0; j < 1; j++) {
                    list.add(new Legacy());
                }
                legacyCache.add(list);
            }
        }

        // endregion
        // region legacy conversion

        /** Legacy envelope indices 0 and 1 are swapped. */
        private static int envelopeFromLegacyIndex(int legacyIndex) {
            // Legacy 0 becomes index 1 (note size) and legacy 1 becomes index 0 (none); other
            // values pass through, clamped to 0..20.
            return clamp(0, ENVELOPE_COUNT, legacyIndex == 0 ? 1 : legacyIndex == 1 ? 0 : legacyIndex);
        }

        private boolean supportsEnvelopeTarget(Instrument instrument, int target, int index) {
            // Checks in order: the target is computed or is 'none', the index is below its
            // maxCount, the instrument type is listed, the required effect bit is on, and for
            // filter targets the index is below the note-filter point count. noteFilterGain always
            // fails the first check.
            Target t = TARGETS[target];
            if (!t.computes() && !t.name().equals("none")) {
                return false;
            }
            if (index >= t.maxCount()) {
                return false;
            }
            if (t.compatible() != null) {
                boolean found = false;
                // Scans every listed type; found becomes true if any matches.
                for (int type : t.compatible()) {
                    found |= type == instrument.type;
                }
                if (!found) {
                    return false;
                }
            }
            if (t.effect() >= 0 && (instrument.effects & (1 << t.effect())) == 0) {
                return false;
            }
            // noteFilterAllFreqs uses index 0, so it needs at least one note-filter point.
            return !t.isFilter() || index < instrument.noteFilterPoints;
        }

        private void addEnvelope(Instrument instrument, int target, int index) {
            // Envelopes are only counted; the target and index are checked but not stored.
            if (!supportsEnvelopeTarget(instrument, target, index)) {
                throw malformed("an envelope on " + TARGETS[target].name() + " the instrument doesn't have",
                        Math.max(0, pos - 1));
            }
            if (instrument.envelopeCount >= MAX_ENVELOPE_COUNT) {
                throw malformed("more than " + MAX_ENVELOPE_COUNT + " envelopes", Math.max(0, pos - 1));
            }
            instrument.envelopeCount++;
        }

        /** Converts the legacy envelope settings into envelopes and effect bits. */
        private void convertLegacySettings(Instrument instrument, Legacy legacy) {
            // Rebuilds envelopeCount, the note-filter bit and the point count from scratch on each
            // call, so it can be rerun whenever a legacy input changes. Defaults: cutoff 6 for
            // CHIP and 10 otherwise, pulse envelope 7 for PWM, operator 1 envelope 1 (note size)
            // for FM, and 0 (none) for everything else.
            int cutoff = legacy.filterCutoff != null ? legacy.filterCutoff
                    : instrument.type == CHIP ? 6 : 10;
            int filterEnvelope = legacy.filterEnvelope != null ? legacy.filterEnvelope : 0;
            int pulseEnvelope = legacy.pulseEnvelope != null ? legacy.pulseEnvelope
                    : instrument.type == PWM ? 7 : 0;
            int[] operatorEnvelopes = legacy.operatorEnvelopes != null ? legacy.operatorEnvelopes
                    : new int[] {instrument.type == FM ? 1 : 0, 0, 0, 0};
            int feedbackEnvelope = legacy.feedbackEnvelope != null ? legacy.feedbackEnvelope : 0;

            // A cutoff at the top of the legacy 0..10 range combined with a punch filter envelope
            // drops the filter envelope.
            int legacyFilterCutoffRange = 11;
            boolean cutoffAtMax = cutoff == legacyFilterCutoffRange - 1;
            if (cutoffAtMax && ENVELOPE_TYPE[filterEnvelope] == ENV_PUNCH) {
                filterEnvelope = 0;
            }

            // For a default FM instrument, algorithm 0 has one carrier whose envelope index 1 is
            // note size, and nothing else uses note size, so neither FM branch adds an envelope
            // and the carrier is skipped below, leaving zero envelopes.
            int carrierCount = ALGORITHM_CARRIER_COUNT[instrument.algorithm];
            boolean noCarriersControlledByNoteSize = true, allCarriersControlledByNoteSize = true;
            // Whether note size drives anything besides the carriers; for FM this also covers
            // feedback and the non-carrier operators.
            boolean noteSizeControlsSomethingElse = ENVELOPE_TYPE[filterEnvelope] == ENV_NOTE_SIZE
                    || ENVELOPE_TYPE[pulseEnvelope] == ENV_NOTE_SIZE;
            if (instrument.type == FM) {
                noteSizeControlsSomethingElse |= ENVELOPE_TYPE[feedbackEnvelope] == ENV_NOTE_SIZE;
                for (int i = 0; i < operatorEnvelopes.length; i++) {
                    if (i < carrierCount) {
                        if (ENVELOPE_TYPE[operatorEnvelopes[i]] != ENV_NOTE_SIZE) {
                            allCarriersControlledByNoteSize = false;
                        } else {
                            noCarriersControlledByNoteSize = false;
                        }
                    } else {
                        noteSizeControlsSomethingElse |= ENVELOPE_TYPE[operatorEnvelopes[i]] == ENV_NOTE_SIZE;
                    }
                }
            }

            instrument.envelopeCount = 0;
            if (instrument.type == FM) {
                // All carriers on note size plus another note-size use gives a note-volume
                // envelope; no carrier on note size and no other use gives a 'none' envelope; any
                // other mix adds neither.
                if (allCarriersControlledByNoteSize && noteSizeControlsSomethingElse) {
                    addEnvelope(instrument, TARGET_NOTE_VOLUME, 0);
                } else if (noCarriersControlledByNoteSize && !noteSizeControlsSomethingElse) {
                    addEnvelope(instrument, TARGET_NONE, 0);
                }
            }
            // The filter envelope alone decides the note filter: none turns the effect and its
            // point off, anything else turns on one point with an all-frequencies envelope.
            if (ENVELOPE_TYPE[filterEnvelope] == ENV_NONE) {
                instrument.noteFilterPoints = 0;
                instrument.effects &= ~(1 << FX_NOTE_FILTER);
            } else {
                instrument.noteFilterPoints = 1;
                instrument.effects |= 1 << FX_NOTE_FILTER;
                addEnvelope(instrument, TARGET_NOTE_FILTER_ALL_FREQS, 0);
            }
            // A pulse-width envelope needs a PWM or SUPERSAW instrument; addEnvelope reports other
            // types as malformed.
            if (ENVELOPE_TYPE[pulseEnvelope] != ENV_NONE) {
                addEnvelope(instrument, TARGET_PULSE_WIDTH, 0);
            }
            // Carriers are skipped when all of them follow note size; every other operator whose
            // envelope isn't none gets an operator-amplitude envelope, which addEnvelope accepts
            // only on FM.
            for (int i = 0; i < operatorEnvelopes.length; i++) {
                if ((i >= carrierCount || !allCarriersControlledByNoteSize)
                        && ENVELOPE_TYPE[operatorEnvelopes[i]] != ENV_NONE) {
                    addEnvelope(instrument, TARGET_OPERATOR_AMPLITUDE, i);
                }
            }
            // Feedback envelopes are likewise accepted only on FM.
            if (ENVELOPE_TYPE[feedbackEnvelope] != ENV_NONE) {
                addEnvelope(instrument, TARGET_FEEDBACK_AMPLITUDE, 0);
            }
        }

        // endregion
        // region initialization

        private void initToDefault(boolean andResetChannels) {
            // Song-level values are reset on every call; channels are built only when
            // andResetChannels is set, which decode does before version 9.
            key = 0; // C
            loopStart = 0;
            loopLength = 4;
            tempo = 150;
            beatsPerBar = 8;
            barCount = 16;
            patternsPerChannel = 8;
            rhythm = 1;
            layeredInstruments = false;
            patternInstruments = false;
            if (andResetChannels) {
                // Default layout: three pitch channels at octaves 4, 3 and 2 and one noise channel
                // at 0, each with 8 empty patterns, one instrument and 16 bars, of which bars 1 to
                // 4 play pattern 1 and the rest are silent.
                pitchChannelCount = 3;
                noiseChannelCount = 1;
                for (int c = 0; c < channelCount(); c++) {
                    boolean noise = c >= pitchChannelCount;
                    Channel channel = new Channel();
                    channel.octave = noise ? 0 : 4 - c;
                    for (int p = 0; p < patternsPerChannel; p++) {
                        channel.patterns.add(new Pattern());
                    }
                    Instrument instrument = new Instrument();
                    instrument.setTypeAndReset(noise ? NOISE : CHIP);
                    channel.instruments.add(instrument);
                    for (int bar = 0; bar < barCount; bar++) {
                        channel.bars.add(bar < 4 ? 1 : 0);
                    }
                    channels.add(channel);
                }
            }
        }

        // endregion
        // region dispatch

        BeepBoxSong decode() {
            // The outer decode has already made sure pos < end, so a first character exists.
            char tag = link.charAt(pos);
            // The fork letters are Base64 values above 9, so they are checked before the version
            // is read.
            String fork = forkName(tag);
            if (fork != null) {
                // Forks are recognised by their version letter.
                throw new Failure(IssueCode.UNSUPPORTED_VARIANT, "a BeepBox fork (" + fork + ")");
            }
            // The version is one Base64 digit: '9' reads as 9, while 'a' reads as 10 and is
            // rejected.
            version = next();
            if (version > LATEST_VERSION || version < OLDEST_VERSION) {
                throw new Failure(IssueCode.UNSUPPORTED_VERSION,
                        "BeepBox song version " + version + " (Groovy reads " + OLDEST_VERSION + " to "
                                + LATEST_VERSION + ")");
            }
            beforeThree = version < 3;
            beforeFour = version < 4;
            beforeFive = version < 5;
            beforeSix = version < 6;
            beforeSeven = version < 7;
            beforeEight = version < 8;
            beforeNine = version < 9;

            // From version 9 the channel list starts empty and is built by `n`.
            initToDefault(beforeNine);
            // Before version 3 every default instrument gets the transition effect, and the fourth
            // channel, the noise one, starts with chip noise 0.
            if (beforeThree) {
                for (Channel channel : channels) {
                    channel.instruments.getFirst().effects |= 1 << FX_TRANSITION;
                }
                channels.get(3).instruments.getFirst().chipNoise = 0;
            }
            // One Legacy per default channel; `n` and `i` extend the cache.
            if (beforeNine) {
                legacyCache = new ArrayList<>();
                extendLegacyCache();
            }

            // The loop imposes no tag order and tags may repeat, each updating the state left by
            // earlier ones; tags that act on the instrument cursor need a prior `T`.
            while (pos < end) {
                int tagAt = pos;
                char command = link.charAt(pos++);
                switch (command) {
                    case 'b' -> barsTag();
                    case 'v' -> volumeTag();
                    case 'i' -> instrumentCountTag();
                    case 't' -> tempoTag();
                    // Before version 7 the key digit counts down, so 0 gives 11 (B); values
                    // outside the key range clamp to 0..11.
                    case 'k' -> key = clamp(0, KEY_COUNT, beforeSeven ? 11 - next() : next());
                    // From version 5 the loop start takes two digits, high digit first: '01' is 1
                    // and '10' is 64.
                    case 'l' -> loopStart = beforeFive ? next() : (next() << 6) + next();
                    // From version 5 the stored value is one less than the loop length.
                    case 'e' -> loopLength = beforeFive ? next() : (next() << 6) + next() + 1;
                    case 'a' -> beatCountTag(tagAt);
                    case 'g' -> barCountTag();
                    case 'j' -> patternCountTag();
                    case 'n' -> channelCountTag();
                    case 'o' -> channelOctaveTag();
                    case 'p' -> patternsTag();
                    case 'w' -> waveTag();
                    case 'q' -> effectsTag();
                    // A new algorithm changes the carrier count, so the legacy envelopes are
                    // converted again.
                    case 'A' -> {
                        Instrument instrument = current();
                        instrument.algorithm = clamp(0, ALGORITHM_CARRIER_COUNT.length, next());
                        if (beforeNine) {
                            convertLegacySettings(instrument, currentLegacy());
                        }
                    }
                    case 'E' -> envelopesTag();
                    case 'S' -> spectrumTag();
                    // 28 harmonics points of 3 bits fill exactly 14 characters; they are read only
                    // so that each character is checked.
                    case 'H' -> { // harmonics
                        current();
                        final int length = 14;
                        BitReader bits = bits(length);
                        for (int i = 0; i < HARMONICS_CONTROL_POINTS; i++) {
                            bits.read(HARMONICS_CONTROL_POINT_BITS);
                        }
                        // Bit blocks don't move pos, so the block is stepped over here.
                        pos += length;
                    }
                    // One digit each, after checking that an instrument is under the cursor.
                    case 'B', 'F', 'I' -> {
                        current();
                        next();
                    }
                    // One digit, read without an instrument cursor.
                    case 's' -> {
                        next();
                    }
                    case 'u' -> {
                        current();
                        next();
                        next();
                    }
                    case 'x' -> {
                        current();
                        next();
                        next();
                        next();
                    }
                    // Four digits, for indices 0 to 3.
                    case 'P', 'Q' -> {
                        current();
                        int maxContinuousIndex = 3;
                        for (int c = 0; c <= maxContinuousIndex; c++) {
                            next();
                        }
                    }
                    // Stored unchecked; stepsPerBeat and result reject values outside the five
                    // known rhythms.
                    case 'r' -> rhythm = next();
                    case 'T' -> startInstrumentTag();
                    case 'c' -> vibratoTag();
                    // From version 9 the `C`, `L`, `V`, `m` and `y` tags read no digits.
                    case 'C' -> {
                        if (beforeNine) {
                            Instrument instrument = current();
                            // A non-simultaneous chord turns the chord effect on; the bit is never
                            // cleared here.
                            instrument.chord = clamp(0, CHORD_COUNT, next());
                            if (instrument.chord != CHORD_SIMULTANEOUS) {
                                instrument.effects |= 1 << FX_CHORD;
                            }
                        }
                    }
                    case 'L' -> {
                        if (beforeNine) {
                            Instrument instrument = current();
                            // Pan 0..8 with 4 as center; a non-center pan turns panning on in a
                            // later pre-version-9 `q`.
                            instrument.pan = clamp(0, PAN_MAX + 1, next());
                        }
                    }
                    case 'V' -> {
                        if (beforeNine) {
                            Instrument instrument = current();
                            Legacy legacy = currentLegacy();
                            legacy.feedbackEnvelope = envelopeFromLegacyIndex(next());
                            convertLegacySettings(instrument, legacy);
                        }
                    }
                    // `W` always carries one digit; before version 9 a second digit gives the
                    // legacy pulse envelope.
                    case 'W' -> {
                        Instrument instrument = current();
                        next();
                        if (beforeNine) {
                            Legacy legacy = currentLegacy();
                            legacy.pulseEnvelope = envelopeFromLegacyIndex(next());
                            convertLegacySettings(instrument, legacy);
                        }
                    }
                    case 'z' -> drumsetEnvelopesTag();
                    case 'm' -> { // legacy global reverb
                        if (beforeNine) {
                            // Used by later `T`, `c` and `q` tags to turn reverb on or off.
                            legacyGlobalReverb = clamp(0, REVERB_RANGE, next());
                        }
                    }
                    // Before version 9, reads one digit and reconverts the current instrument's
                    // legacy settings.
                    case 'y' -> {
                        if (beforeNine) {
                            Instrument instrument = current();
                            Legacy legacy = currentLegacy();
                            clamp(0, 8, next());
                            convertLegacySettings(instrument, legacy);
                        }
                    }
                    case 'h' -> unisonTag();
                    case 'f' -> eqFilterTag();
                    case 'd' -> fadeInOutTag();
                    default -> {
                        // An unknown letter that is a Base64 digit or a fork tag means a variant
                        // with tags of its own; anything else is malformed at the tag's position.
                        if (FORK_TAGS.indexOf(command) >= 0
                                || command < 128 && BASE64[command] >= 0) { // unknown tag letter
                            throw new Failure(IssueCode.UNSUPPORTED_VARIANT, FORK_DETAIL);
                        }
                        throw malformed("unexpected character '" + printable(command) + "'", tagAt);
                    }
                }
            }
            // Validation and conversion run once every character has been consumed.
            return result();
        }

        // endregion
        // region song tags

        private void channelCountTag() {
            // Both digits are read before either is checked, so an error points at the noise
            // digit. Channels added here start with no instruments, patterns or bars; later `i`,
            // `j` and `g` tags are what fill them.
            int pitch = next(), noise = next();
            pitchChannelCount = validateRange(PITCH_CHANNEL_COUNT_MIN, PITCH_CHANNEL_COUNT_MAX, pitch,
                    "pitch channel count");
            noiseChannelCount = validateRange(NOISE_CHANNEL_COUNT_MIN, NOISE_CHANNEL_COUNT_MAX, noise,
                    "drum channel count");
            while (channels.size() < channelCount()) {
                channels.add(new Channel());
            }
            // Surplus channels are dropped from the end of the list.
            while (channels.size() > channelCount()) {
                channels.removeLast();
            }
            if (beforeNine) {
                extendLegacyCache();
            }
        }

        private void tempoTag() {
            int value;
            // Three encodings: before version 4 an index into four tempos, before 7 an index into
            // fifteen, otherwise 12 bits in two digits, so '2m' gives 2 * 64 + 22 = 150.
            if (beforeFour) {
                value = legacyTable(new int[] {95, 120, 151, 190}, next());
            } else if (beforeSeven) {
                value = legacyTable(new int[] {88, 95, 103, 111, 120, 130, 140, 151, 163, 176, 190, 206, 222, 240, 259},
                        next());
            } else {
                value = (next() << 6) | next();
            }
            // The result is clamped to 30..300.
            tempo = clamp(TEMPO_MIN, TEMPO_MAX + 1, value);
        }

        private static int legacyTable(int[] table, int index) {
            // An index past the table ends up at the maximum tempo.
            return index < table.length ? table[index] : Integer.MAX_VALUE;
        }

        private void beatCountTag(int tagAt) {
            int value;
            // Before version 3 the digit indexes five fixed counts, 6 to 10, and a larger index is
            // malformed at the digit; later the count is the digit plus 1, so '7' gives 8, clamped
            // to 3..16.
            if (beforeThree) {
                int index = next();
                int[] table = {6, 7, 8, 9, 10};
                if (index >= table.length) {
                    throw malformed("bad beats per bar", tagAt + 1);
                }
                value = table[index];
            } else {
                value = next() + 1;
            }
            beatsPerBar = Math.max(BEATS_PER_BAR_MIN, Math.min(BEATS_PER_BAR_MAX, value));
        }

        private void barCountTag() {
            // 12 bits plus 1, so '0f' gives 16 bars; every channel is then padded with pattern 1
            // or cut to the new count.
            int value = (next() << 6) + next() + 1;
            barCount = validateRange(BAR_COUNT_MIN, BAR_COUNT_MAX, value, "bar count");
            for (int c = 0; c < channelCount(); c++) {
                List<Integer> bars = channel(c).bars;
                while (bars.size() < barCount) {
                    bars.add(1);
                }
                while (bars.size() > barCount) {
                    bars.removeLast();
                }
            }
        }

        private void patternCountTag() {
            // One digit before version 8 and two after, both plus 1, so '3' before version 8 gives
            // 4 patterns; added patterns are empty.
            int value = beforeEight ? next() + 1 : (next() << 6) + next() + 1;
            patternsPerChannel = validateRange(1, BAR_COUNT_MAX, value, "pattern count");
            for (int c = 0; c < channelCount(); c++) {
                List<Pattern> patterns = channel(c).patterns;
                while (patterns.size() < patternsPerChannel) {
                    patterns.add(new Pattern());
                }
                while (patterns.size() > patternsPerChannel) {
                    patterns.removeLast();
                }
            }
        }

        private void instrumentCountTag() {
            // Before version 9 one digit sets the same instrument count for every channel, and a
            // count above 1 implies pattern instruments; the legacy lists grow alongside but never
            // shrink.
            if (beforeNine) {
                int perChannel = validateRange(INSTRUMENT_COUNT_MIN, PATTERN_INSTRUMENT_COUNT_MAX, next() + 1,
                        "instrument count");
                layeredInstruments = false;
                patternInstruments = perChannel > 1;
                for (int c = 0; c < channelCount(); c++) {
                    boolean noise = isNoise(c);
                    List<Instrument> instruments = channel(c).instruments;
                    while (instruments.size() < perChannel) {
                        // Added instruments keep Instrument's field defaults until a `T` tag
                        // resets them or the pre-version-6 loop below does.
                        instruments.add(new Instrument());
                    }
                    while (instruments.size() > perChannel) {
                        instruments.removeLast();
                    }
                    // Before v6 all instruments of a channel were of the
                    // same type.
                    if (beforeSix) {
                        for (Instrument instrument : instruments) {
                            instrument.setTypeAndReset(noise ? NOISE : CHIP);
                        }
                    }
                    List<Legacy> legacy = legacyCache.get(c);
                    while (legacy.size() < perChannel) {
                        legacy.add(new Legacy());
                    }
                }
                return;
            }
            // From version 9 a flags digit comes first: bit 1 turns on layered instruments and bit
            // 0 pattern instruments, so 3 turns on both.
            int flags = next();
            layeredInstruments = (flags & 2) != 0;
            patternInstruments = (flags & 1) != 0;
            for (int c = 0; c < channelCount(); c++) {
                int count = 1; // without flags, there is a single instrument
                // A count digit follows for each channel only when a flag is set; its limit comes
                // from maxInstrumentsPerChannel.
                if (layeredInstruments || patternInstruments) {
                    count = validateRange(INSTRUMENT_COUNT_MIN, maxInstrumentsPerChannel(), next() + 1,
                            "instrument count");
                }
                List<Instrument> instruments = channel(c).instruments;
                while (instruments.size() < count) {
                    instruments.add(new Instrument());
                }
                while (instruments.size() > count) {
                    instruments.removeLast();
                }
            }
        }

        private void channelOctaveTag() {
            // Before version 3 one channel index and digit, stored plus 1; before 9 a digit per
            // channel, stored plus 1; from 9 a digit per pitch channel only, stored as is. Values
            // are clamped to 0..6, and noise channels end at octave 0 in each layout.
            if (beforeThree) {
                int channelIndex = next();
                Channel channel = channel(channelIndex);
                channel.octave = clamp(0, PITCH_OCTAVES, next() + 1);
                if (channelIndex >= pitchChannelCount) {
                    channel.octave = 0;
                }
            } else if (beforeNine) {
                for (int c = 0; c < channelCount(); c++) {
                    Channel channel = channel(c);
                    channel.octave = clamp(0, PITCH_OCTAVES, next() + 1);
                    if (c >= pitchChannelCount) {
                        channel.octave = 0;
                    }
                }
            } else {
                for (int c = 0; c < pitchChannelCount; c++) {
                    channel(c).octave = clamp(0, PITCH_OCTAVES, next());
                }
                for (int c = pitchChannelCount; c < channelCount(); c++) {
                    channel(c).octave = 0;
                }
            }
        }

        // endregion
        // region instruments

        private void startInstrumentTag() {
            // The cursor steps to the next instrument and wraps to index 0 of the next channel.
            // With channels of 2 and 1 instruments, successive `T` tags visit (0,0), (0,1) and
            // (1,0), and a fourth is rejected as an out-of-range channel.
            instrumentIndex++;
            if (instrumentIndex >= channel(instrumentChannel).instruments.size()) {
                instrumentChannel++;
                instrumentIndex = 0;
            }
            validateRange(0, channels.size() - 1, instrumentChannel, "instrument channel");
            Instrument instrument = current();
            // The type is validated before setTypeAndReset, which accepts only 0..8.
            int type = validateRange(0, INSTRUMENT_TYPE_COUNT - 1, next(), "instrument type");
            instrument.setTypeAndReset(type);

            // Before version 7 the effect bits are rebuilt: reverb for pitch channels when legacy
            // global reverb is on, and chord when the chord mode isn't simultaneous.
            if (beforeSeven) {
                instrument.effects = 0;
                if (legacyGlobalReverb > 0 && !isNoise(instrumentChannel)) {
                    instrument.effects |= 1 << FX_REVERB;
                }
                if (instrument.chord != CHORD_SIMULTANEOUS) {
                    instrument.effects |= 1 << FX_CHORD;
                }
            }
        }

        /** Legacy wave index to chip wave index. */
        private static final int[] LEGACY_WAVES = {1, 2, 3, 4, 5, 6, 7, 8, 0};

        private static int legacyWave(int value) {
            // Legacy wave digits 0..7 move up by one, 8 maps to 0, and anything larger also
            // becomes 0.
            return value < LEGACY_WAVES.length ? LEGACY_WAVES[value] : 0;
        }

        private void waveTag() {
            // Before version 3 the tag names a channel, sets its first instrument and reconverts
            // that instrument's legacy settings; before 6 it carries one digit for every
            // instrument of every channel; later one digit for the cursor instrument. Noise
            // channels store chipNoise and pitch channels chipWave.
            if (beforeThree) {
                int channelIndex = next();
                Instrument instrument = firstInstrument(channelIndex);
                instrument.chipWave = clamp(0, CHIP_WAVE_NAMES.length, legacyWave(next()));
                convertLegacySettings(instrument, legacy(channelIndex, 0));
            } else if (beforeSix) {
                for (int c = 0; c < channelCount(); c++) {
                    for (Instrument instrument : channel(c).instruments) {
                        if (c >= pitchChannelCount) {
                            instrument.chipNoise = clamp(0, CHIP_NOISE_NAMES.length, next());
                        } else {
                            instrument.chipWave = clamp(0, CHIP_WAVE_NAMES.length, legacyWave(next()));
                        }
                    }
                }
            } else {
                Instrument instrument = current();
                if (instrumentChannel >= pitchChannelCount) {
                    instrument.chipNoise = clamp(0, CHIP_NOISE_NAMES.length, next());
                } else {
                    int value = next();
                    // Version 6 still uses the legacy wave numbering.
                    instrument.chipWave = clamp(0, CHIP_WAVE_NAMES.length, beforeSeven ? legacyWave(value) : value);
                }
            }
        }

        /** Legacy filter index to filter cutoff. */
        private static final int[] LEGACY_TO_CUTOFF = {10, 6, 3, 0, 8, 5, 2};
        /** Legacy filter index to filter envelope. */
        private static final int[] LEGACY_TO_ENVELOPE = {
                ENVELOPE_NONE, ENVELOPE_NONE, ENVELOPE_NONE, ENVELOPE_NONE, ENVELOPE_DECAY_1, ENVELOPE_DECAY_2,
                ENVELOPE_DECAY_3
        };

        private void eqFilterTag() {
            // Five encodings: the three pre-version-7 forms map a legacy filter index through
            // LEGACY_TO_CUTOFF and LEGACY_TO_ENVELOPE, versions 7 and 8 give the cutoff directly,
            // and version 9 carries a filter point list that is skipped.
            if (beforeNine) {
                if (beforeSeven) {
                    if (beforeThree) {
                        int channelIndex = next();
                        Instrument instrument = firstInstrument(channelIndex);
                        Legacy legacy = legacy(channelIndex, 0);
                        // Version 2 indices 0..3 pick legacy filters 1, 3, 4 and 5; higher indices
                        // leave both settings unset, so conversion falls back to the defaults.
                        int index = clamp(0, LEGACY_TO_CUTOFF.length, next());
                        int[] version2Filters = {1, 3, 4, 5};
                        if (index < version2Filters.length) {
                            int legacyFilter = version2Filters[index];
                            legacy.filterCutoff = LEGACY_TO_CUTOFF[legacyFilter];
                            legacy.filterEnvelope = LEGACY_TO_ENVELOPE[legacyFilter];
                        } else {
                            legacy.filterCutoff = null;
                            legacy.filterEnvelope = null;
                        }
                        convertLegacySettings(instrument, legacy);
                    } else if (beforeSix) {
                        for (int c = 0; c < channelCount(); c++) {
                            List<Instrument> instruments = channel(c).instruments;
                            for (int i = 0; i < instruments.size(); i++) {
                                Instrument instrument = instruments.get(i);
                                Legacy legacy = legacy(c, i);
                                // The digit is one less than the legacy filter index: digit 3
                                // gives filter 4, cutoff 8 and envelope ENVELOPE_DECAY_1.
                                int legacyFilter = clamp(0, LEGACY_TO_CUTOFF.length, next() + 1);
                                if (c < pitchChannelCount) {
                                    legacy.filterCutoff = LEGACY_TO_CUTOFF[legacyFilter];
                                    legacy.filterEnvelope = LEGACY_TO_ENVELOPE[legacyFilter];
                                } else {
                                    // Noise channels get the top cutoff and no filter envelope
                                    // whatever the digit.
                                    legacy.filterCutoff = 10;
                                    legacy.filterEnvelope = ENVELOPE_NONE;
                                }
                                convertLegacySettings(instrument, legacy);
                            }
                        }
                    } else {
                        int legacyFilter = clamp(0, LEGACY_TO_CUTOFF.length, next());
                        Instrument instrument = current();
                        Legacy legacy = currentLegacy();
                        legacy.filterCutoff = LEGACY_TO_CUTOFF[legacyFilter];
                        legacy.filterEnvelope = LEGACY_TO_ENVELOPE[legacyFilter];
                        convertLegacySettings(instrument, legacy);
                    }
                } else {
                    Instrument instrument = current();
                    Legacy legacy = currentLegacy();
                    // Versions 7 and 8 store the cutoff itself, 0..10, and keep any filter
                    // envelope set earlier.
                    legacy.filterCutoff = clamp(0, 11, next());
                    convertLegacySettings(instrument, legacy);
                }
            } else {
                current(); // only checks the cursor
                skipFilterPoints();
            }
        }

        /** Skips a filter point list; returns the number of points kept. */
        private int skipFilterPoints() {
            // Each point takes three digits; up to 8 points are read, and any beyond that are
            // stepped over unread, so a count of 10 reads 24 digits and then skips 6 characters.
            int original = next();
            int count = clamp(0, FILTER_MAX_POINTS + 1, original);
            for (int i = 0; i < count; i++) {
                next();
                next();
                next();
            }
            pos += 3 * (original - count);
            return count;
        }

        private void drumsetEnvelopesTag() {
            // Drumset instruments carry 12 digits, one per drum; before version 9 any other type
            // carries a single legacy filter-envelope digit instead.
            Instrument instrument = current();
            if (beforeNine) {
                if (instrument.type == DRUMSET) {
                    for (int i = 0; i < DRUM_COUNT; i++) {
                        next();
                    }
                } else {
                    Legacy legacy = currentLegacy();
                    legacy.filterEnvelope = envelopeFromLegacyIndex(next());
                    convertLegacySettings(instrument, legacy);
                }
            } else {
                for (int i = 0; i < DRUM_COUNT; i++) {
                    next();
                }
            }
        }

        /** Legacy fade index to transition. */
        private static final int[] LEGACY_FADE_TRANSITIONS = {1, 0, 0, 4, 0, 0, 0, 0};

        private void legacyFade(Instrument instrument, int value) {
            // Only whether the transition is non-normal matters: value 0 maps to 1 and sets the
            // transition effect, value 1 maps to 0 and leaves it; values past 7 clamp to 7.
            int transition = LEGACY_FADE_TRANSITIONS[clamp(0, LEGACY_FADE_TRANSITIONS.length, value)];
            if (transition != 0) {
                instrument.effects |= 1 << FX_TRANSITION;
            }
        }

        private void fadeInOutTag() {
            // The same three legacy layouts as the wave tag; from version 9 two digits are
            // skipped.
            if (beforeNine) {
                if (beforeThree) {
                    int channelIndex = next();
                    int value = next();
                    legacyFade(firstInstrument(channelIndex), value);
                } else if (beforeSix) {
                    for (int c = 0; c < channelCount(); c++) {
                        for (Instrument instrument : channel(c).instruments) {
                            legacyFade(instrument, next());
                        }
                    }
                } else {
                    int value = next();
                    legacyFade(current(), value);
                }
            } else {
                current(); // only checks the cursor
                next();
                next();
            }
        }

        private void legacyVibrato(Instrument instrument, Legacy legacy, int[] effects, int[] envelopes,
                                   int value) {
            // The digit picks both a vibrato value and an envelope; the envelope fills only an
            // unset or none filter envelope, so one given earlier wins. With the pre-version-3
            // tables, digit 3 gives vibrato 0 and envelope index 13, which turns on the note
            // filter with an all-frequencies envelope.
            int effect = clamp(0, effects.length, value);
            instrument.vibrato = effects[effect];
            if (legacy.filterEnvelope == null || ENVELOPE_TYPE[legacy.filterEnvelope] == ENV_NONE) {
                legacy.filterEnvelope = envelopes[effect];
                convertLegacySettings(instrument, legacy);
            }
            if (instrument.vibrato != 0) {
                instrument.effects |= 1 << FX_VIBRATO;
            }
        }

        private void vibratoTag() {
            // From version 9 `c` reads nothing; vibrato then comes from the effects tag.
            if (!beforeNine) {
                return;
            }
            if (beforeSeven) {
                if (beforeThree) {
                    int channelIndex = next();
                    int value = next();
                    legacyVibrato(firstInstrument(channelIndex), legacy(channelIndex, 0), new int[] {0, 3, 2, 0},
                            new int[] {ENVELOPE_NONE, ENVELOPE_NONE, ENVELOPE_NONE, ENVELOPE_TREMOLO2}, value);
                } else if (beforeSix) {
                    int[] effects = {0, 1, 2, 3, 0, 0};
                    int[] envelopes = {ENVELOPE_NONE, ENVELOPE_NONE, ENVELOPE_NONE, ENVELOPE_NONE, ENVELOPE_TREMOLO5,
                            ENVELOPE_TREMOLO2};
                    for (int c = 0; c < channelCount(); c++) {
                        List<Instrument> instruments = channel(c).instruments;
                        for (int i = 0; i < instruments.size(); i++) {
                            int value = next();
                            Instrument instrument = instruments.get(i);
                            legacyVibrato(instrument, legacy(c, i), effects, envelopes, value);
                            // Versions 3 to 5 set reverb only on pitch channels; version 6 below
                            // sets it on the cursor instrument whatever its channel.
                            if (legacyGlobalReverb != 0 && !isNoise(c)) {
                                instrument.effects |= 1 << FX_REVERB;
                            }
                        }
                    }
                } else {
                    int value = next();
                    Instrument instrument = current();
                    legacyVibrato(instrument, currentLegacy(), new int[] {0, 1, 2, 3, 0, 0},
                            new int[] {ENVELOPE_NONE, ENVELOPE_NONE, ENVELOPE_NONE, ENVELOPE_NONE, ENVELOPE_TREMOLO5,
                                    ENVELOPE_TREMOLO2}, value);
                    if (legacyGlobalReverb != 0) {
                        instrument.effects |= 1 << FX_REVERB;
                    }
                }
            } else {
                Instrument instrument = current();
                // Versions 7 and 8 read a plain vibrato index, clamped to 0..4.
                instrument.vibrato = clamp(0, VIBRATO_COUNT, next());
                if (instrument.vibrato != 0) {
                    instrument.effects |= 1 << FX_VIBRATO;
                }
            }
        }

        private void unisonTag() {
            // Unison only matters from version 3 to 6, where value 8 switches the instrument to a
            // custom-interval chord; in the other versions the digits are just consumed.
            if (beforeThree) {
                int channelIndex = next();
                firstInstrument(channelIndex);
                next();
            } else if (beforeSix) {
                for (int c = 0; c < channelCount(); c++) {
                    for (Instrument instrument : channel(c).instruments) {
                        // Unison 8 becomes a custom-interval chord.
                        if (next() == 8) {
                            instrument.chord = CHORD_CUSTOM_INTERVAL;
                        }
                    }
                }
            } else if (beforeSeven) {
                int value = next();
                Instrument instrument = current();
                if (value == 8) {
                    instrument.chord = CHORD_CUSTOM_INTERVAL;
                }
            } else {
                current(); // only checks the cursor
                next();
            }
        }

        // endregion
        // region effects

        private void effectsTag() {
            Instrument instrument = current();
            // Before version 9 one digit gives the effect bits, which are then adjusted from
            // legacy state.
            if (beforeNine) {
                // One digit can set only bits 0..5: reverb, chorus, panning, distortion,
                // bitcrusher and note filter.
                instrument.effects = next() & ((1 << EFFECT_COUNT) - 1);
                // Reverb stays off without the legacy global reverb.
                if (legacyGlobalReverb == 0) {
                    instrument.effects &= ~(1 << FX_REVERB);
                }
                // A non-centered legacy pan turns panning on.
                if (instrument.pan != PAN_CENTER) {
                    instrument.effects |= 1 << FX_PANNING;
                }
                // Legacy vibrato turns the vibrato effect on.
                if (instrument.vibrato != 0) {
                    instrument.effects |= 1 << FX_VIBRATO;
                }
                // Conversion runs last, so the note-filter bit follows the legacy filter envelope
                // rather than the digit.
                convertLegacySettings(instrument, currentLegacy());
            } else {
                // From version 9 two digits give 12 effect bits, high digit first; each enabled
                // effect's settings then follow in the fixed order below, and reading them in any
                // other order would misalign every later tag.
                instrument.effects = (next() << 6) | next();
                // Effect settings follow in this order.
                if (has(instrument, FX_NOTE_FILTER)) {
                    // The kept point count lets later filter envelopes target those points.
                    instrument.noteFilterPoints = skipFilterPoints();
                }
                if (has(instrument, FX_TRANSITION)) {
                    next();
                }
                if (has(instrument, FX_CHORD)) {
                    instrument.chord = clamp(0, CHORD_COUNT, next());
                }
                if (has(instrument, FX_PITCH_SHIFT)) {
                    next();
                }
                if (has(instrument, FX_DETUNE)) {
                    next();
                }
                if (has(instrument, FX_VIBRATO)) {
                    instrument.vibrato = clamp(0, VIBRATO_COUNT, next());
                }
                if (has(instrument, FX_DISTORTION)) {
                    next();
                }
                if (has(instrument, FX_BITCRUSHER)) {
                    next();
                    next();
                }
                if (has(instrument, FX_PANNING)) {
                    instrument.pan = clamp(0, PAN_MAX + 1, next());
                }
                if (has(instrument, FX_CHORUS)) {
                    next();
                }
                if (has(instrument, FX_ECHO)) {
                    next();
                    next();
                }
                if (has(instrument, FX_REVERB)) {
                    next();
                }
            }
            // Drops any bits from 12 up that two digits can carry.
            instrument.effects &= ((1 << EFFECT_COUNT) - 1);
        }

        private static boolean has(Instrument instrument, int effect) {
            return (instrument.effects & (1 << effect)) != 0;
        }

        private void volumeTag() {
            // Volume doesn't affect the notes; the tag is consumed in its version's layout.
            if (beforeThree) {
                int channelIndex = next();
                firstInstrument(channelIndex);
                next();
            } else if (beforeSix) {
                for (int c = 0; c < channelCount(); c++) {
                    for (Instrument ignored : channel(c).instruments) {
                        next();
                    }
                }
            } else {
                current(); // only checks the cursor
                next();
            }
        }

        private void envelopesTag() {
            // Before version 9 four legacy operator-envelope digits; from 9 a count, then per
            // envelope a target digit, an index digit only for targets with more than one index,
            // and an envelope digit.
            Instrument instrument = current();
            if (beforeNine) {
                Legacy legacy = currentLegacy();
                int[] envelopes = new int[OPERATOR_COUNT];
                for (int o = 0; o < OPERATOR_COUNT; o++) {
                    envelopes[o] = envelopeFromLegacyIndex(next());
                }
                legacy.operatorEnvelopes = envelopes;
                convertLegacySettings(instrument, legacy);
            } else {
                // At most 12 envelopes; the count is clamped rather than rejected, and addEnvelope
                // still checks each envelope against the instrument.
                int count = clamp(0, MAX_ENVELOPE_COUNT + 1, next());
                for (int i = 0; i < count; i++) {
                    // Targets past 16 clamp to the last one, supersawShape.
                    int target = clamp(0, TARGETS.length, next());
                    int index = 0;
                    int maxCount = TARGETS[target].maxCount();
                    // Operator targets have 4 indices and note-filter frequency and gain targets
                    // 8; the others have no index digit.
                    if (maxCount > 1) {
                        index = clamp(0, maxCount, next());
                    }
                    // The envelope digit is read so pos stays aligned; its value isn't kept.
                    clamp(0, ENVELOPE_COUNT, next());
                    addEnvelope(instrument, target, index);
                }
            }
        }

        private void spectrumTag() {
            // SPECTRUM has 30 points and DRUMSET 30 per drum, 360; at 3 bits each the block is
            // ceil(90 / 6) = 15 or 180 characters.
            Instrument instrument = current();
            int points;
            if (instrument.type == SPECTRUM) {
                points = SPECTRUM_CONTROL_POINTS;
            } else if (instrument.type == DRUMSET) {
                points = SPECTRUM_CONTROL_POINTS * DRUM_COUNT;
            } else {
                throw malformed("a spectrum for an instrument without one", pos - 1);
            }
            int length = (points * SPECTRUM_CONTROL_POINT_BITS + 5) / 6;
            BitReader bits = bits(length);
            for (int i = 0; i < points; i++) {
                bits.read(SPECTRUM_CONTROL_POINT_BITS);
            }
            pos += length;
        }

        // endregion
        // region bars and patterns

        private void barsTag() {
            // Three layouts: before version 3 one channel with its own bar count at 3 bits per
            // bar; before 5 all channels at barCount bars with pattern numbers stored minus 1;
            // from 5 the number itself, 0 meaning silence.
            int length;
            if (beforeThree) {
                int channelIndex = next();
                int bars = next();
                // 3 bits per bar, two bars per character.
                length = (bars + 1) / 2;
                Channel channel = channel(channelIndex);
                BitReader bits = bits(length);
                for (int i = 0; i < bars; i++) {
                    setBar(channel, i, bits.read(3) + 1);
                }
            } else if (beforeFive) {
                int neededBits = 0;
                // Enough bits for values 0..patternsPerChannel-1; a single pattern needs 0 bits,
                // so every bar reads as pattern 1.
                while ((1 << neededBits) < patternsPerChannel) {
                    neededBits++;
                }
                length = (channelCount() * barCount * neededBits + 5) / 6;
                BitReader bits = bits(length);
                for (int c = 0; c < channelCount(); c++) {
                    Channel channel = channel(c);
                    for (int i = 0; i < barCount; i++) {
                        setBar(channel, i, bits.read(neededBits) + 1);
                    }
                }
            } else {
                int neededBits = 0;
                // One more value for silence: 8 patterns need 4 bits, and 4 channels of 16 bars
                // take (256 + 5) / 6 = 43 characters.
                while ((1 << neededBits) < patternsPerChannel + 1) {
                    neededBits++;
                }
                length = (channelCount() * barCount * neededBits + 5) / 6;
                BitReader bits = bits(length);
                for (int c = 0; c < channelCount(); c++) {
                    Channel channel = channel(c);
                    for (int i = 0; i < barCount; i++) {
                        setBar(channel, i, bits.read(neededBits));
                    }
                }
            }
            pos += length;
        }

        private void setBar(Channel channel, int index, int value) {
            // Overwrites or appends; the pre-version-3 layout can give more bars than the list
            // holds, so it grows one bar at a time.
            if (index < channel.bars.size()) {
                channel.bars.set(index, value);
            } else if (index == channel.bars.size()) {
                channel.bars.add(value);
            } else {
                throw malformed("a gap in the bar sequence");
            }
        }

        /**
         * Reads every channel's patterns from one bit block, or just one channel before version 3;
         * within a channel, lastPitch, the recent pitches and the recent shapes carry over from
         * pattern to pattern.
         */
        private void patternsTag() {
            final int channelIndex;
            int bitStringLength = 0;
            if (beforeThree) {
                channelIndex = next();
                next();
                // Before version 3: channel index, an unused digit, then a 12-bit block length.
                bitStringLength = next() << 6;
                bitStringLength += next();
            } else {
                channelIndex = 0;
                // Otherwise a digit says how many digits the length has: '2' then '1a' gives 1 *
                // 64 + 10 = 74 characters.
                int lengthLength = validateRange(1, 4, next(), "pattern data size");
                while (lengthLength > 0) {
                    bitStringLength = (bitStringLength << 6) + next();
                    lengthLength--;
                }
            }
            BitReader bits = bits(bitStringLength);
            // pos moves past the whole block now; every read below goes through bits.
            pos += bitStringLength;

            // 2 bits per note size, values 0..3.
            int bitsPerNoteSize = neededBits(NOTE_SIZE_MAX);

            int ch = channelIndex;
            do {
                Channel channel = channel(ch);
                boolean noise = isNoise(ch);
                int maxInstrumentsPerPattern = maxInstrumentsPerPattern(channel);
                // Bit widths for instrument counts and indices; a channel with 3 instruments uses
                // 2 index bits, and one with a single instrument uses none.
                int neededInstrumentCountBits = neededBits(maxInstrumentsPerPattern - 1);
                int neededInstrumentIndexBits = neededBits(channel.instruments.size() - 1);

                // Pitches are absolute: octave 4 starts lastPitch at 48 and seeds the recent
                // pitches 48, 55, 60, 67, 72, 43, 36; noise channels use their own seeds with no
                // offset.
                int octaveOffset = noise ? 0 : channel.octave * 12;
                int lastPitch = noise ? 4 : octaveOffset;
                RecentPitches recentPitches = new RecentPitches(
                        noise ? new int[] {4, 6, 7, 2, 3, 8, 0, 10} : new int[] {0, 7, 12, 19, 24, -5, -12},
                        octaveOffset);
                List<Shape> recentShapes = new ArrayList<>();

                for (int i = 0; i < patternsPerChannel; i++) {
                    if (i >= channel.patterns.size()) {
                        throw malformed("pattern data for a missing pattern", pos - 1);
                    }
                    Pattern pattern = channel.patterns.get(i);

                    List<Integer> instruments = new ArrayList<>();
                    // Before version 9 every pattern names one instrument, read even without
                    // pattern instruments.
                    if (beforeNine) {
                        instruments.add(validateRange(0, channel.instruments.size() - 1,
                                bits.read(neededInstrumentIndexBits), "pattern instrument"));
                    } else if (patternInstruments) {
                        // Count bits come from maxInstrumentsPerPattern, so without layered mode
                        // the count takes 0 bits and is 1.
                        int count = validateRange(1, maxInstrumentsPerPattern, bits.read(neededInstrumentCountBits) + 1,
                                "pattern instrument count");
                        for (int j = 0; j < count; j++) {
                            instruments.add(validateRange(0, channel.instruments.size() - 1,
                                    bits.read(neededInstrumentIndexBits), "pattern instrument"));
                        }
                    } else {
                        instruments.add(0); // default 0 is "instrument 1"
                    }
                    pattern.instruments = instruments;
                    List<Note> notes = new ArrayList<>();
                    pattern.notes = notes;

                    // Before version 3 every pattern has note data; later a
                    // flag bit says whether it has any.
                    if (beforeThree || bits.read(1) != 0) {
                        // 8 beats give 192 parts; notes and rests advance curPart until it reaches
                        // the bar end.
                        int partsPerBar = beatsPerBar * PARTS_PER_BEAT;
                        int curPart = 0;
                        while (curPart < partsPerBar) {
                            // Two flag bits choose: 1 reuses a recent shape, 01 reads a new shape,
                            // and 00 is a rest.
                            boolean useOldShape = bits.read(1) == 1;
                            boolean newNote = false;
                            int shapeIndex = 0;
                            if (useOldShape) {
                                // Shape indices count from the most recent, which is 0.
                                shapeIndex = validateRange(0, recentShapes.size() - 1, bits.readLongTail(0, 0),
                                        "note shape");
                            } else {
                                newNote = bits.read(1) == 1;
                            }

                            if (!useOldShape && !newNote) {
                                // Before version 7 rests are in rhythm steps, so 2 steps at 4 per
                                // beat become 12 parts. Rests aren't checked against the bar end;
                                // passing it ends the loop.
                                int duration = beforeSeven
                                        ? bits.readLegacyPartDuration() * PARTS_PER_BEAT / stepsPerBeat()
                                        : bits.readPartDuration();
                                curPart += duration;
                                continue;
                            }

                            Shape shape;
                            if (useOldShape) {
                                shape = recentShapes.remove(shapeIndex);
                            } else {
                                shape = readShape(bits, bitsPerNoteSize);
                            }
                            // Reused or new, the shape moves to the front, and the list keeps the
                            // 10 most recent.
                            recentShapes.addFirst(shape);
                            if (recentShapes.size() > 10) {
                                recentShapes.removeLast();
                            }

                            // Counts notes across the whole link, not per pattern.
                            if (++notesRead > SongLimits.MAX_IMPORT_SOURCE_EVENTS) {
                                throw new Failure(IssueCode.INPUT_TOO_LARGE, "");
                            }

                            int[] pitches = new int[shape.pitchCount()];
                            int[] pitchBends = new int[shape.bendCount() + 1];
                            // Chord pitches come first, then one pitch per bend.
                            for (int j = 0; j < shape.pitchCount() + shape.bendCount(); j++) {
                                // Bit 1 takes a recent pitch by 3-bit index and moves it to the
                                // front; bit 0 reads an interval from lastPitch.
                                boolean useOldPitch = bits.read(1) == 1;
                                int pitch;
                                if (!useOldPitch) {
                                    int interval = bits.readPitchInterval();
                                    // The step count is capped before the walk below.
                                    if (Math.abs(interval) > MAX_PITCH_STEP) {
                                        throw malformed("a pitch step too large", pos - 1);
                                    }
                                    // Each interval step moves one pitch and skips pitches held in
                                    // the recent list. From 48 with the octave-4 seeds, +1 gives
                                    // 49 and +7 gives 56, since 55 is skipped.
                                    pitch = lastPitch;
                                    while (interval > 0) {
                                        pitch++;
                                        while (recentPitches.contains(pitch)) {
                                            pitch++;
                                        }
                                        interval--;
                                    }
                                    while (interval < 0) {
                                        pitch--;
                                        while (recentPitches.contains(pitch)) {
                                            pitch--;
                                        }
                                        interval++;
                                    }
                                } else {
                                    // Only 3 bits, so indices up to 7, checked against the list
                                    // size.
                                    int pitchIndex = validateRange(0, recentPitches.size() - 1, bits.read(3),
                                            "recent pitch");
                                    pitch = recentPitches.remove(pitchIndex);
                                }
                                recentPitches.addFirst(pitch);

                                if (j < shape.pitchCount()) {
                                    pitches[j] = pitch;
                                } else {
                                    pitchBends[j - shape.pitchCount() + 1] = pitch;
                                }

                                // After the last chord pitch the next interval is measured from
                                // the first chord pitch; otherwise from the pitch just read.
                                if (j == shape.pitchCount() - 1) {
                                    lastPitch = pitches[0];
                                } else {
                                    lastPitch = pitch;
                                }
                            }
                            // Slot 0 is the first chord pitch, the reference for pins before any
                            // bend.
                            pitchBends[0] = pitches[0];

                            // Each pin array gets one extra slot at the front for the note start.
                            int pinCount = shape.pinTimes().length;
                            int[] times = new int[pinCount + 1];
                            int[] intervals = new int[pinCount + 1];
                            int[] sizes = new int[pinCount + 1];
                            sizes[0] = shape.initialSize();

                            // A pin with the bend flag steps to the next bend pitch; each pin's
                            // interval is its current bend pitch minus the first chord pitch, so
                            // bends false, true give intervals 0 and pitchBends[1] - pitches[0].
                            int bendIndex = 0;
                            for (int k = 0; k < pinCount; k++) {
                                if (shape.pinBends()[k]) {
                                    bendIndex++;
                                }
                                times[k + 1] = shape.pinTimes()[k];
                                intervals[k + 1] = pitchBends[bendIndex] - pitches[0];
                                sizes[k + 1] = shape.pinSizes()[k];
                            }

                            // The note starts at the part reached so far in the bar.
                            int start = curPart;
                            // From version 9 on, a note at the bar start carries a continuation flag.
                            boolean continues = start == 0 && !beforeNine && bits.read(1) == 1;
                            notes.add(new Note(pitches, start, times, intervals, sizes, continues));
                            // A note running past the bar end is malformed; one ending exactly at
                            // it finishes the bar.
                            curPart = validateRange(0, partsPerBar, start + shape.length(), "note end");
                        }
                    }
                }

                // The pre-version-3 block covers a single channel.
                if (beforeThree) {
                    break;
                }
                ch++;
            } while (ch < channelCount());
        }

        private int stepsPerBeat() {
            // Checks rhythm where it is used, since `r` stores it unchecked.
            if (rhythm < 0 || rhythm >= RHYTHM_STEPS_PER_BEAT.length) {
                throw malformed("unknown rhythm " + rhythm);
            }
            return RHYTHM_STEPS_PER_BEAT[rhythm];
        }

        private Shape readShape(BitReader bits, int bitsPerNoteSize) {
            // Chord size is unary: each 1 bit adds a pitch, and a 0 stops earlier; at 4 pitches no
            // stop bit is read.
            int pitchCount = 1;
            while (pitchCount < MAX_CHORD_SIZE && bits.read(1) == 1) {
                pitchCount++;
            }
            // Then the pin count, the initial size, and per pin a bend bit, a duration and a size.
            int pinCount = bits.readPinCount();
            int initialSize = bits.read(bitsPerNoteSize);
            List<Boolean> bends = new ArrayList<>();
            List<Integer> times = new ArrayList<>();
            List<Integer> sizes = new ArrayList<>();
            // Pin times add up; past 1024 beats, 24576 parts, the note is rejected.
            final int maxPinParts = 1024;
            int length = 0;
            int bendCount = 0;
            for (int j = 0; j < pinCount; j++) {
                boolean bend = bits.read(1) == 1;
                if (bend) {
                    bendCount++;
                }
                int duration = beforeSeven
                        ? bits.readLegacyPartDuration() * PARTS_PER_BEAT / stepsPerBeat()
                        : bits.readPartDuration();
                length += duration;
                // Guards against absurdly long notes.
                if (length > maxPinParts * PARTS_PER_BEAT) {
                    throw malformed("a note too long", pos - 1);
                }
                bends.add(bend);
                times.add(length);
                sizes.add(bits.read(bitsPerNoteSize));
            }
            boolean[] bendArray = new boolean[pinCount];
            int[] timeArray = new int[pinCount];
            int[] sizeArray = new int[pinCount];
            for (int j = 0; j < pinCount; j++) {
                bendArray[j] = bends.get(j);
                timeArray[j] = times.get(j);
                sizeArray[j] = sizes.get(j);
            }
            return new Shape(pitchCount, initialSize, bendArray, timeArray, sizeArray, length, bendCount);
        }

        // endregion
        // region result

        private BeepBoxSong result() {
            // Catches a bad `r` value that no note duration has used.
            if (rhythm < 0 || rhythm >= RHYTHM_STEPS_PER_BEAT.length) {
                throw malformed("unknown rhythm " + rhythm, end - 1);
            }
            List<BeepBoxSong.Channel> out = new ArrayList<>();
            for (int c = 0; c < channelCount(); c++) {
                Channel channel = channel(c);
                boolean noise = isNoise(c);
                // Every channel must end with an instrument; channels added by `n` without a later
                // `i` have none.
                if (channel.instruments.isEmpty()) {
                    throw malformed("channel " + (c + 1) + " has no instrument", end - 1);
                }
                List<BeepBoxSong.Instrument> instruments = new ArrayList<>();
                for (Instrument instrument : channel.instruments) {
                    instruments.add(instrument(instrument));
                }
                List<BeepBoxSong.BBPattern> patterns = new ArrayList<>();
                for (Pattern pattern : channel.patterns) {
                    List<BeepBoxSong.BBNote> notes = new ArrayList<>();
                    for (Note note : pattern.notes) {
                        notes.add(note(note));
                    }
                    patterns.add(new BeepBoxSong.BBPattern(notes,
                            patternInstruments ? pattern.instruments : List.of()));
                }
                List<Integer> sequence = new ArrayList<>();
                for (int bar = 0; bar < barCount; bar++) {
                    // Channels added after `g` can hold fewer bars than barCount, which is
                    // malformed here.
                    if (bar >= channel.bars.size()) {
                        throw malformed("channel " + (c + 1) + " has no bar " + (bar + 1), end - 1);
                    }
                    int entry = channel.bars.get(bar);
                    // A bar naming a pattern past the channel's count plays nothing.
                    sequence.add(entry > channel.patterns.size() ? 0 : entry); // missing patterns count as silence
                }
                out.add(new BeepBoxSong.Channel(noise ? BeepBoxSong.ChannelType.DRUM : BeepBoxSong.ChannelType.PITCH,
                        noise ? 0 : channel.octave, instruments, patterns, sequence));
            }
            return new BeepBoxSong(version, "", key, beatsPerBar, tempo, loopStart, loopLength, barCount, out);
        }

        private static BeepBoxSong.Instrument instrument(Instrument instrument) {
            // Only CHIP and NOISE carry a wave name; other types get an empty string.
            String wave = switch (instrument.type) {
                case CHIP -> CHIP_WAVE_NAMES[instrument.chipWave];
                case NOISE -> CHIP_NOISE_NAMES[instrument.chipNoise];
                default -> "";
            };
            List<String> effects = new ArrayList<>();
            // Names follow EFFECT_ORDER: with transition and reverb set, the list is 'transition
            // type', 'reverb'.
            for (int effect : EFFECT_ORDER) {
                if ((instrument.effects & (1 << effect)) != 0) {
                    effects.add(EFFECT_NAMES[effect]);
                }
            }
            return new BeepBoxSong.Instrument(INSTRUMENT_TYPE_NAMES[instrument.type], wave, effects);
        }

        private static BeepBoxSong.BBNote note(Note note) {
            List<Integer> pitches = new ArrayList<>(note.pitches.length);
            for (int pitch : note.pitches) {
                pitches.add(pitch);
            }
            List<BeepBoxSong.Point> points = new ArrayList<>(note.pinTimes.length);
            // Pin times become absolute parts within the bar by adding the note start.
            for (int k = 0; k < note.pinTimes.length; k++) {
                // Note size (0 to NOTE_SIZE_MAX) as a percentage.
                int volume = (int) Math.round(note.pinSizes[k] * 100.0 / NOTE_SIZE_MAX);
                points.add(new BeepBoxSong.Point(
                        note.start + note.pinTimes[k], note.pinIntervals[k], volume));
            }
            return new BeepBoxSong.BBNote(pitches, points, note.continuesLastPattern);
        }

        // endregion
    }

    // endregion
    // region recently used pitches

    private static final class RecentPitches {
        /**
         * Most-recent-first list of at most 8 pitches; the ninth slot lets addFirst shift a full
         * list before the oldest entry is dropped.
         */
        private final int[] values = new int[9];
        private int size;

        /**
         * Seeds are offset by the channel's octave; noise seeds fill all 8 places, pitch seeds 7.
         */
        RecentPitches(int[] initial, int offset) {
            for (int value : initial) {
                values[size++] = value + offset;
            }
        }

        boolean contains(int pitch) {
            for (int i = 0; i < size; i++) {
                if (values[i] == pitch) {
                    return true;
                }
            }
            return false;
        }

        int size() {
            return size;
        }

        int remove(int index) {
            // Callers check index against size first; later entries shift down one place.
            int value = values[index];
            System.arraycopy(values, index + 1, values, index, size - index - 1);
            size--;
            return value;
        }

        void addFirst(int pitch) {
            // Shifts everything right and writes the pitch at the front; with 8 already held, size
            // stays 8 and the oldest falls off.
            System.arraycopy(values, 0, values, 1, size);
            values[0] = pitch;
            if (size < 8) {
                size++;
            }
        }
    }

    // endregion
}
