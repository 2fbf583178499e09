package de.pelderix.groovy.logic.importer;

import java.util.Locale;

/**
 * Every fact an import can report, with its severity and an English default text
 * in which {@code %1$s} stands for the count and {@code %2$s} for the detail.
 */
public enum IssueCode {

    // ----- errors: no song is produced -----------------------------------

    UNRECOGNIZED_INPUT(Severity.ERROR,
            "That isn't a song Groovy can read. Paste a grv1: code, a BeepBox link or BeepBox JSON, or drop a MIDI file."),
    /**
     * Declaration order is display order: IssueCollector.finish sorts issues by enum order, so
     * errors list before warnings, and warnings before info. Moving a constant moves its issue in
     * that list.
     */
    INPUT_TOO_LARGE(Severity.ERROR, "That file is too big to import."),
    MALFORMED(Severity.ERROR, "The song is damaged and can't be read: %2$s"),
    UNSUPPORTED_VERSION(Severity.ERROR, "This song was made by a version Groovy doesn't know: %2$s"),
    UNSUPPORTED_VARIANT(Severity.ERROR, "Groovy can't read this kind of song: %2$s"),
    EMPTY_SONG(Severity.ERROR, "The song has no notes Groovy can play."),
    /**
     * The detail is built in SongImporter.seal, for example "30,000 bytes, a tape holds 24,576".
     */
    TOO_BIG_FOR_TAPE(Severity.ERROR,
            "The song doesn't fit on a tape (%2$s). Try fewer tracks or bars."),

    // ----- warnings: notes were dropped or moved --------------------------

    TRACKS_DROPPED(Severity.WARNING,
            "%1$s tracks left out (a tape holds 6): %2$s"),
    /**
     * Texts without %2$s ignore the detail, and texts without %1$s ignore the count.
     */
    BARS_CUT(Severity.WARNING,
            "The song was cut after bar 128; %1$s bars left out."),
    NOTES_QUANTIZED(Severity.WARNING, "%1$s notes moved to the nearest sixteenth."),
    NOTES_SHORTENED(Severity.WARNING, "%1$s notes shortened so they don't overlap."),
    NOTES_DROPPED(Severity.WARNING, "%1$s notes left out: %2$s"),
    CHORDS_TRIMMED(Severity.WARNING, "%1$s chords cut to 4 notes."),
    PITCHES_SHIFTED(Severity.WARNING, "%1$s notes moved by octaves into range."),

    // ----- warnings: the song's character changed -------------------------

    TEMPO_CLAMPED(Severity.WARNING, "The tempo was set to %2$s (30 to 300 BPM)."),
    TEMPO_CHANGES_IGNORED(Severity.WARNING,
            "%1$s tempo changes left out; the song keeps its first tempo."),
    METER_CHANGED(Severity.WARNING, "The meter was set to %2$s."),
    INSTRUMENTS_MERGED(Severity.WARNING,
            "%1$s tracks used several instruments and now use their first."),
    FILE_TRUNCATED(Severity.WARNING, "The file ends early; the song stops where the file does."),

    // ----- info: mapped quietly, the user should know ---------------------

    INSTRUMENT_MAPPED(Severity.INFO, "Instruments matched: %2$s"),
    BENDS_DROPPED(Severity.INFO, "%1$s pitch bends left out."),
    EFFECTS_DROPPED(Severity.INFO, "Effects left out on %1$s tracks: %2$s"),
    LOOP_IGNORED(Severity.INFO,
            "The song plays once, from start to end; its loop markers are left out."),
    NOTES_SPLIT(Severity.INFO, "%1$s notes split at bar lines."),

    // ----- info: characters sanitized out of the embedded title ------------

    TEXT_CLEANED(Severity.INFO, "Characters removed from the title.");

    private final Severity severity;
    private final String english;

    IssueCode(Severity severity, String english) {
        this.severity = severity;
        this.english = english;
    }

    public Severity severity() {
        return severity;
    }

    /** English default text. */
    public String english() {
        return english;
    }

    /**
     * Language key in the {@code groovy.*} namespace, e.g.
     * {@code groovy.import.notes_quantized}, derived from the constant name.
     */
    public String langKey() {
        // The key comes from the constant name, so renaming a constant changes its key.
        // Locale.ROOT keeps the lower-casing independent of the default locale.
        return "groovy.import." + name().toLowerCase(Locale.ROOT);
    }
}
