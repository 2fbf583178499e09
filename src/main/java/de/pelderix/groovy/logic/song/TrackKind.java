package de.pelderix.groovy.logic.song;

/** How a track's pitches are read. */
public enum TrackKind {
    /**
     * {@code instrument} is an instrument id; pitches are MIDI notes.
     */
    PITCH,

    /**
     * A pitch is a slot of the kit, 0 to 11.
     */
    DRUM
}
