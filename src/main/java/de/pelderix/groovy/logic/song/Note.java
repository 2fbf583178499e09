/*
 * A note with a start step, a length in steps, a velocity and an unmodifiable copy of its pitch
 * list.
 */
package de.pelderix.groovy.logic.song;

import java.util.List;

/** A note or chord in a pattern: steps from the bar's start, and MIDI pitches or kit slots. */
public record Note(int start, int length, int velocity, List<Integer> pitches) {

    public Note {
        pitches = List.copyOf(pitches);
    }

    /** The first step after the note; notes span {@code start..end} half-open. */
    public int end() {
        // A note with start 4 and length 2 ends at 6, so a note starting at 6 doesn't overlap it.
        return start + length;
    }
}
