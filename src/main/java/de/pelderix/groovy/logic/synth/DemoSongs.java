/*
 * Builds two fixed demo songs from shared four-chord and four-root tables, giving each one drum
 * track and several pitched tracks whose per-bar sequences pick among patterns, then passes each
 * Song through SongCanonical.normalize before returning it. The private helpers n, pattern and seq
 * wrap varargs into Note, Pattern and boxed bar lists, and n sorts every note's pitches, so drum
 * notes carrying two kit slots and chord notes alike reach Note in ascending order. Each call
 * builds new objects, so all() returns fresh songs every time.
 */
package de.pelderix.groovy.logic.synth;

import de.pelderix.groovy.logic.song.Note;
import de.pelderix.groovy.logic.song.Pattern;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongCanonical;
import de.pelderix.groovy.logic.song.Track;
import de.pelderix.groovy.logic.song.TrackKind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Built-in demo songs: authored models run through {@link SongCanonical}. Chord pitches are
 * built sorted ascending.
 */
public final class DemoSongs {
    // Drum kit slot indices.
    private static final int KICK = 0;
    /**
     * Drum notes pass these slot values as their pitch list, so a drum pitch of 11 here means
     * CRASH.
     */
    private static final int LOW_TOM = 1;
    private static final int MID_TOM = 2;
    private static final int SNARE = 3;
    private static final int HIGH_TOM = 4;
    private static final int CLAP = 5;
    private static final int RIM = 6;
    private static final int COWBELL = 7;
    private static final int SHAKER = 8;
    private static final int CLOSED_HAT = 9;
    private static final int OPEN_HAT = 10;
    private static final int CRASH = 11;

    private DemoSongs() {}

    /** Night Drive demo song at 92 BPM. */
    public static Song nightDrive() {
        // Each chord is four ascending pitches and pairs by index with a root, for example chord 0
        // with root 33; the bass, keys, pad and pluck loops turn these tables into four patterns
        // in that order.
        final int[][] chords = {{57, 60, 64, 67}, {53, 57, 60, 64}, {55, 59, 60, 64}, {55, 59, 62, 64}};
        final int[] roots = {33, 29, 36, 31};

        final List<Track> tracks = new ArrayList<>();

        // Hats and shaker only, with no kick or snare.
        final Pattern intro = pattern(n(2, 1, 45, CLOSED_HAT), n(4, 1, 30, SHAKER), n(6, 1, 50, CLOSED_HAT),
                n(10, 1, 45, CLOSED_HAT), n(12, 1, 30, SHAKER), n(14, 2, 45, OPEN_HAT));
        final List<Note> grooveNotes = new ArrayList<>(List.of(
                n(0, 1, 95, KICK), n(2, 1, 50, CLOSED_HAT), n(3, 1, 30, SHAKER),
                n(4, 1, 85, SNARE), n(6, 1, 55, CLOSED_HAT), n(7, 1, 70, KICK),
                n(8, 1, 90, KICK), n(10, 1, 50, CLOSED_HAT), n(11, 1, 35, RIM),
                n(12, 1, 85, SNARE, CLAP), n(14, 2, 45, OPEN_HAT)));
        final Pattern groovePattern = pattern(grooveNotes.toArray(Note[]::new));
        // The crash pattern is the groove with its step-0 kick swapped for a kick-plus-crash note;
        // the copy is edited, so grooveNotes itself stays unchanged.
        final List<Note> crashNotes = new ArrayList<>(grooveNotes);
        crashNotes.set(0, n(0, 1, 95, KICK, CRASH));
        final Pattern crash = pattern(crashNotes.toArray(Note[]::new));
        final Pattern fill = pattern(n(0, 1, 95, KICK), n(2, 1, 50, CLOSED_HAT), n(4, 1, 85, SNARE),
                n(6, 1, 50, CLOSED_HAT), n(8, 1, 90, KICK), n(9, 1, 40, COWBELL), n(10, 1, 75, HIGH_TOM),
                n(11, 1, 70, HIGH_TOM), n(12, 1, 80, MID_TOM), n(13, 1, 75, MID_TOM), n(14, 1, 85, LOW_TOM),
                n(15, 1, 60, SNARE));
        // Sixteen bar entries whose values count the four patterns from 1: intro for three bars,
        // then fill, then repeated groups of crash, groove, groove, fill.
        tracks.add(new Track(TrackKind.DRUM, "groovy:kit", 80,
                List.of(intro, groovePattern, crash, fill), seq(1, 1, 1, 4, 3, 2, 2, 4, 3, 2, 2, 4, 3, 2, 2, 4)));

        final List<Pattern> bass = new ArrayList<>();
        // Per root, the root sounds at steps 0, 6 and 11, the octave above at step 8 and the fifth
        // at step 14; root 33 gives pitches 33, 45 and 40.
        for (int root : roots) {
            bass.add(pattern(n(0, 4, 90, root), n(6, 2, 70, root), n(8, 3, 85, root + 12),
                    n(11, 2, 65, root), n(14, 2, 75, root + 7)));
        }
        // The first four bars are 0, and the bass follows the chord order from bar five onward.
        tracks.add(new Track(TrackKind.PITCH, "groovy:bass", 85, bass,
                seq(0, 0, 0, 0, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4)));

        final List<Pattern> keys = new ArrayList<>();
        for (int[] chord : chords) {
            // Raises the chord an octave, so {57, 60, 64, 67} becomes {69, 72, 76, 79}.
            final int[] up = Arrays.stream(chord).map(p -> p + 12).toArray();
            keys.add(pattern(n(2, 2, 60, up), n(10, 4, 55, up)));
        }
        tracks.add(new Track(TrackKind.PITCH, "groovy:keys", 70, keys,
                seq(0, 0, 0, 0, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4)));

        final List<Pattern> pad = new ArrayList<>();
        // One 16-step note per chord, so each pad bar holds the whole chord from step 0.
        for (int[] chord : chords) pad.add(pattern(n(0, 16, 60, chord)));
        tracks.add(new Track(TrackKind.PITCH, "groovy:pad", 75, pad,
                seq(1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4)));

        final List<Pattern> lead = List.of(
                pattern(n(0, 4, 80, 76), n(6, 2, 70, 74), n(8, 2, 72, 72), n(10, 6, 75, 69)),
                pattern(n(0, 3, 80, 79), n(4, 2, 70, 76), n(6, 2, 70, 74), n(8, 8, 78, 76)),
                pattern(n(0, 4, 78, 72), n(4, 2, 68, 74), n(6, 6, 75, 76), n(12, 2, 70, 79), n(14, 2, 72, 81)),
                pattern(n(0, 6, 80, 83), n(8, 2, 70, 79), n(10, 2, 68, 76), n(12, 4, 72, 74)));
        // Zeros in the first and last four bars bracket two passes through the four lead phrases.
        tracks.add(new Track(TrackKind.PITCH, "groovy:lead", 70, lead,
                seq(0, 0, 0, 0, 1, 2, 3, 4, 1, 2, 3, 4, 0, 0, 0, 0)));

        final List<Pattern> pluck = new ArrayList<>();
        for (int[] chord : chords) {
            // Eight-note figure over the chord with the third chord tone lifted two octaves at
            // step 4; chord {57, 60, 64, 67} yields 69, 72, 76, 79, 88, 79, 72, 76.
            final int[] order = {chord[0] + 12, chord[1] + 12, chord[2] + 12, chord[3] + 12,
                    chord[2] + 24, chord[3] + 12, chord[1] + 12, chord[2] + 12};
            final Note[] notes = new Note[8];
            for (int i = 0; i < 8; i++) {
                // Each note starts on an even step and lasts two, alternating velocity 72 and 55
                // from the first note.
                notes[i] = n(i * 2, 2, i % 2 == 0 ? 72 : 55, order[i]);
            }
            pluck.add(pattern(notes));
        }
        // Pluck only plays in bars nine to sixteen.
        tracks.add(new Track(TrackKind.PITCH, "groovy:pluck", 65, pluck,
                seq(0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 1, 2, 3, 4)));

        // The 16 here equals the length of every seq list in this song.
        return SongCanonical.normalize(new Song("Night Drive", "", 92, 4, 15, 16, tracks));
    }

    /** Last Call demo song at 76 BPM. */
    public static Song lastCall() {
        final int[][] chords = {{57, 60, 64, 67}, {53, 57, 60, 64}, {55, 59, 60, 64}, {55, 59, 62, 64}};
        final int[] roots = {33, 29, 36, 31};

        final List<Track> tracks = new ArrayList<>();
        final Pattern brush = pattern(n(0, 1, 70, KICK), n(4, 1, 40, SHAKER), n(8, 1, 45, RIM),
                n(10, 1, 60, KICK), n(12, 1, 40, SHAKER), n(14, 2, 30, CLOSED_HAT));
        // A single kick-and-crash hit, which the drum sequence places in the eighth and final bar
        // after seven bars of brush.
        final Pattern last = pattern(n(0, 1, 70, KICK, CRASH));
        tracks.add(new Track(TrackKind.DRUM, "groovy:kit", 70, List.of(brush, last),
                seq(1, 1, 1, 1, 1, 1, 1, 2)));

        final List<Pattern> bell = List.of(
                pattern(n(0, 6, 70, 76), n(6, 4, 60, 72), n(12, 4, 65, 69)),
                pattern(n(0, 8, 70, 72), n(8, 8, 60, 69)),
                pattern(n(0, 4, 70, 67), n(4, 4, 62, 71), n(8, 8, 68, 72)),
                pattern(n(0, 6, 70, 74), n(6, 4, 60, 71), n(12, 4, 62, 67)));
        tracks.add(new Track(TrackKind.PITCH, "groovy:bell", 75, bell,
                seq(1, 2, 3, 4, 1, 2, 3, 4)));

        final List<Pattern> pad = new ArrayList<>();
        for (int[] chord : chords) pad.add(pattern(n(0, 16, 55, chord)));
        tracks.add(new Track(TrackKind.PITCH, "groovy:pad", 75, pad,
                seq(1, 2, 3, 4, 1, 2, 3, 4)));

        final List<Pattern> bass = new ArrayList<>();
        for (int root : roots) bass.add(pattern(n(0, 6, 80, root), n(10, 4, 65, root + 7)));
        tracks.add(new Track(TrackKind.PITCH, "groovy:bass", 80, bass,
                seq(1, 2, 3, 4, 1, 2, 3, 4)));

        // The 8 here equals the length of every seq list in this song.
        return SongCanonical.normalize(new Song("Last Call", "", 76, 4, 0, 8, tracks));
    }

    /** {@link #nightDrive()} then {@link #lastCall()}. */
    public static List<Song> all() {
        // List.of returns an unmodifiable list.
        return List.of(nightDrive(), lastCall());
    }

    private static Note n(int start, int length, int velocity, int... pitches) {
        // Sorting a clone leaves the caller's array untouched, which matters because the chord
        // arrays are passed in directly and reused across several tracks.
        final int[] sorted = pitches.clone();
        Arrays.sort(sorted);
        return new Note(start, length, velocity, Arrays.stream(sorted).boxed().toList());
    }

    private static Pattern pattern(Note... notes) {
        return new Pattern(List.of(notes));
    }

    private static List<Integer> seq(int... bars) {
        // Stream.toList gives an unmodifiable list of the boxed bar entries.
        return Arrays.stream(bars).boxed().toList();
    }
}
