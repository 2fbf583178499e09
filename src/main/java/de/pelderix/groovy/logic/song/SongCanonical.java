/*
 * Rebuilds a song in one structural form. Each track's patterns are normalized note by note, then
 * kept only as the sequence first uses them, and the sequence is renumbered to match. Title, tempo
 * and every note value pass through unchanged.
 */
package de.pelderix.groovy.logic.song;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The one form of a song that {@link SongValidator#canonicalProblems} accepts. Only the structure
 * changes, never the music; out-of-range values are left for the validator to report.
 */
public final class SongCanonical {

    private SongCanonical() {
    }

    /** The same song in canonical form; a song already canonical comes back equal. */
    public static Song normalize(Song song) {
        List<Track> tracks = new ArrayList<>(song.tracks().size());
        for (Track track : song.tracks())
            tracks.add(track(track));
        return new Song(song.title(), song.author(), song.tempo(), song.beatsPerBar(), song.swing(),
            song.bars(), tracks);
    }

    /**
     * Patterns in order of first use, identical ones merged, empty and unplayed ones dropped.
     * Sequence entries that name no pattern stay as they are.
     */
    private static Track track(Track track) {
        // Normalized before comparing, so patterns that differ only in note order or repeated
        // pitches look the same to indexOf.
        List<Pattern> patterns = track.patterns().stream().map(SongCanonical::pattern).toList();
        List<Pattern> kept = new ArrayList<>();
        List<Integer> sequence = new ArrayList<>(track.sequence().size());
        for (int slot : track.sequence()) {
            // Zero and slots that name no pattern are copied unchanged.
            if (slot < 1 || slot > patterns.size()) {
                sequence.add(slot);
                continue;
            }
            Pattern pattern = patterns.get(slot - 1);
            // A slot that names an empty pattern becomes 0, so that pattern is never kept.
            if (pattern.notes().isEmpty()) {
                sequence.add(0);
                continue;
            }
            int index = kept.indexOf(pattern);
            if (index < 0) {
                kept.add(pattern);
                index = kept.size() - 1;
            }
            // Example: sequence [2, 1, 2] keeps pattern 2, then pattern 1, and becomes [1, 2, 1];
            // a pattern the sequence never names is dropped.
            sequence.add(index + 1);
        }
        return new Track(track.kind(), track.instrument(), track.volume(), kept, sequence);
    }

    /** Notes sorted by start (stable), each chord's pitches ascending without repeats. */
    private static Pattern pattern(Pattern pattern) {
        List<Note> notes = new ArrayList<>(pattern.notes().size());
        for (Note n : pattern.notes())
            notes.add(new Note(n.start(), n.length(), n.velocity(),
                n.pitches().stream().distinct().sorted().toList()));
        // List.sort is stable, so notes with the same start keep their order.
        notes.sort(Comparator.comparingInt(Note::start));
        return new Pattern(notes);
    }
}
