package de.pelderix.groovy.logic.importer.midi;

import de.pelderix.groovy.logic.song.SongText;

/** Cleans MIDI-derived text by delegating to {@link SongText}, and reports
 *  whether cleaning lost characters. */
final class MidiText {

    private MidiText() {}

    /** A cleaned result plus whether cleaning lost anything. */
    record Cleaned(String text, boolean charactersLost) {}

    /** {@link SongText#clean} plus the lossiness signal. */
    static Cleaned clean(String raw, int maxCodePoints) {
        // A null input becomes empty text with nothing lost, so callers can pass raw track names
        // without checking.
        if (raw == null) return new Cleaned("", false);
        return new Cleaned(SongText.clean(raw, maxCodePoints),
                SongText.losesCharacters(raw, maxCodePoints));
    }
}
