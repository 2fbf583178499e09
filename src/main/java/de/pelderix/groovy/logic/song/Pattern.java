/*
 * Holds one pattern's notes as an unmodifiable copy of the given list.
 */
package de.pelderix.groovy.logic.song;

import java.util.List;

/** One bar's notes. */
public record Pattern(List<Note> notes) {

    public Pattern {
        notes = List.copyOf(notes);
    }
}
