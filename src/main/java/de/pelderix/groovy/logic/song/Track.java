package de.pelderix.groovy.logic.song;

import java.util.List;

public record Track(
    TrackKind kind,
    String instrument,
    int volume,
    List<Pattern> patterns,
    List<Integer> sequence
) {

    public Track {
        // The lists are copied unmodifiable; List.copyOf rejects a null list or null elements.
        patterns = List.copyOf(patterns);
        sequence = List.copyOf(sequence);
    }

    /** The pattern that sounds at {@code bar}, or {@code null} for an empty bar. */
    public Pattern patternAt(int bar) {
        // Slots are one-based, 0 meaning an empty bar; a slot past the pattern count throws from
        // get.
        int slot = sequence.get(bar);
        return slot == 0 ? null : patterns.get(slot - 1);
    }
}
