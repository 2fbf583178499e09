package de.pelderix.groovy.logic.editor;

import java.util.Locale;

/**
 * What an edit did to the draft, or why it was refused.
 */
public enum EditResult {
    /**
     * Results that are not refusals carry no explanation.
     */
    CHANGED(""),
    UNCHANGED(""),
    TRACKS_FULL("A song holds 6 tracks."),
    LAST_TRACK("A song needs at least one track."),
    CHORD_FULL("A chord holds 4 notes."),
    BAR_FULL("A bar of one track holds 64 notes."),
    PATTERNS_FULL("A track holds 128 patterns."),
    WRONG_KIND("Drum bars paste onto a drum track, notes onto a pitch track."),
    OUT_OF_RANGE("That is outside the song.");

    /** The English explanation, empty for results that are not refusals. */
    private final String english;

    EditResult(String english) {
        this.english = english;
    }

    /** Whether the draft was changed. */
    public boolean changed() {
        return this == CHANGED;
    }

    /** Not done, and the player hears why. */
    public boolean refused() {
        // Every constant except these two counts as a refusal, so a new constant is a refusal
        // unless it is added here.
        return this != CHANGED && this != UNCHANGED;
    }

    public String english() {
        return english;
    }

    /** The translation key for the explanation, derived from the constant's name. */
    public String langKey() {
        // Locale.ROOT keeps the lower-casing independent of the player's locale. Renaming a
        // constant changes its key, for example BAR_FULL becomes groovy.synth.refused.bar_full.
        return "groovy.synth.refused." + name().toLowerCase(Locale.ROOT);
    }
}
