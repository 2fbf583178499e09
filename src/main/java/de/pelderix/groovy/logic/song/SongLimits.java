package de.pelderix.groovy.logic.song;

/**
 * The limits of a song, as checked when reading, writing and importing.
 */
public final class SongLimits {

    /** Format version of the readable song file. */
    public static final int FORMAT_VERSION = 1;

    /**
     * Counted in code points, as SongText.clean counts them: a character outside the Basic
     * Multilingual Plane counts once, though it takes two chars.
     */
    public static final int MAX_TITLE_CODE_POINTS = 32;
    public static final int MAX_AUTHOR_CODE_POINTS = 16;

    public static final int MIN_TEMPO = 30;
    public static final int MAX_TEMPO = 300;

    /** Beats per bar on the grid: 1 to 16. */
    public static final int MIN_BEATS_PER_BAR = 1;
    public static final int MAX_BEATS_PER_BAR = 16;
    /** Four steps per beat. */
    public static final int STEPS_PER_BEAT = 4;
    public static final int MAX_SWING = 50;

    public static final int MIN_BARS = 1;
    /**
     * SongJson's guessed bar count is clamped to this.
     */
    public static final int MAX_BARS = 128;
    public static final int MIN_TRACKS = 1;
    public static final int MAX_TRACKS = 6;

    /** The longest instrument id a song may hold, in bytes. */
    public static final int MAX_INSTRUMENT_ID_BYTES = 64;

    public static final int MAX_VOLUME = 100;
    /** The volume of a track whose file gives none. */
    public static final int DEFAULT_VOLUME = 80;

    /** Per pattern. */
    public static final int MAX_NOTES_PER_PATTERN = 64;

    /** A sounding note is at least this; a velocity of 0 would be a note that cannot be heard. */
    public static final int MIN_VELOCITY = 1;
    public static final int MAX_VELOCITY = 100;
    /** The velocity of a note whose file gives none. */
    public static final int DEFAULT_VELOCITY = 80;

    public static final int MIN_PITCHES_PER_NOTE = 1;
    /** Same-time pitches per note: an interval or a chord. */
    public static final int MAX_PITCHES_PER_NOTE = 4;
    /** MIDI note numbers. */
    public static final int MIN_PITCH = 24;
    /**
     * 85 pitches, 24 through 108 inclusive.
     */
    public static final int MAX_PITCH = 108;

    /** The number of drum slots. */
    public static final int DRUM_SLOTS = 12;

    /** The largest binary encoding a song may have. */
    public static final int MAX_ENCODED_BYTES = 24 * 1024;

    public static final String SHARE_CODE_PREFIX = "grv1:";

    /** Receiving limits of the import. */
    public static final int MAX_IMPORT_TEXT_CHARS = 1024 * 1024;
    /**
     * 524288 bytes; the text limit above is 1048576 chars.
     */
    public static final int MAX_IMPORT_BINARY_BYTES = 512 * 1024;

    /** The most source events an import may contain. */
    public static final int MAX_IMPORT_SOURCE_EVENTS = 200_000;

    /** How much of the user's own text a notice may echo. */
    public static final int MAX_ISSUE_DETAIL_CHARS = 120;

    private SongLimits() {
    }

    /**
     * 4 beats per bar gives 16 steps; the 16-beat maximum gives 64.
     */
    public static int stepsPerBar(int beatsPerBar) {
        return beatsPerBar * STEPS_PER_BEAT;
    }
}
