/*
 * Holds a song's settings and an unmodifiable copy of its track list, and derives its step counts
 * from its beats per bar.
 */
package de.pelderix.groovy.logic.song;

import java.util.List;

/** A song: its settings and tracks. Not validated here; {@link SongValidator} reports problems. */
public record Song(
    String title,
    String author,
    int tempo,
    int beatsPerBar,
    int swing,
    int bars,
    List<Track> tracks
) {

    public Song {
        tracks = List.copyOf(tracks);
    }

    public int stepsPerBar() {
        return SongLimits.stepsPerBar(beatsPerBar);
    }

    public long totalSteps() {
        // Widened to long first, so bars times steps cannot overflow an int.
        return (long) bars * stepsPerBar();
    }
}
