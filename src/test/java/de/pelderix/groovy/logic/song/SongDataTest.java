/*
 * Checks songs as data using the demo song. It round-trips the song through JSON, the binary form
 * and share codes, and checks that the binary decoder refuses bad input with a distinct reason for
 * each case. It also checks that SongId ignores note and chord order, traces SongCanonical's
 * renumbering of patterns, and checks SongValidator's problem paths and wording. A final test
 * checks the classpath bundle of demo songs.
 */
package de.pelderix.groovy.logic.song;

import de.pelderix.groovy.logic.synth.DemoSongs;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Songs as data: the text, binary and share-code forms, ids, canonical form and validation. */
class SongDataTest {

    private static final Song SONG = DemoSongs.lastCall();

    @Test
    void songsAsData() {
        assertEquals(SONG, SongJson.read(SongJson.write(SONG)).song().orElseThrow());

        byte[] bytes = SongBinary.encode(SONG);
        assertEquals("GRV", new String(bytes, 0, 3));
        assertEquals(new DecodeResult.Success(SONG), SongBinary.decode(bytes));
        // An empty array, the magic alone, one byte short and one byte extra are all MALFORMED, so
        // the decoder needs the exact length.
        for (byte[] bad : List.of(new byte[0], "GRV".getBytes(), Arrays.copyOf(bytes, bytes.length - 1),
                Arrays.copyOf(bytes, bytes.length + 1)))
            assertEquals(DecodeResult.Reason.MALFORMED, reason(SongBinary.decode(bad)));
        // An unknown version gets its own reason, separate from MALFORMED.
        assertEquals(DecodeResult.Reason.UNSUPPORTED_VERSION, reason(SongBinary.decode(new byte[] {71, 82, 86, 9, 0, 0})));
        // An input one byte over the limit is refused as TOO_BIG even though it lacks the header.
        assertEquals(DecodeResult.Reason.TOO_BIG, reason(SongBinary.decode(new byte[SongLimits.MAX_ENCODED_BYTES + 1])));

        String code = ShareCode.encode(SONG);
        assertTrue(code.startsWith("grv1:"));
        // A wrapped paste still reads.
        assertEquals(SONG, ShareCode.decode(" " + code.substring(0, 30) + "\n" + code.substring(30)).optionalSong().orElseThrow());

        // Chords and notes written out of order are the same song, under the same id.
        Song messy = new Song(SONG.title(), SONG.author(), SONG.tempo(), SONG.beatsPerBar(), SONG.swing(), SONG.bars(),
                SONG.tracks().stream().map(t -> new Track(t.kind(), t.instrument(), t.volume(),
                        t.patterns().stream().map(p -> new Pattern(p.notes().stream()
                                .map(n -> new Note(n.start(), n.length(), n.velocity(), n.pitches().reversed()))
                                .toList().reversed())).toList(), t.sequence())).toList());
        // Record equality sees order, so the two songs differ, yet the id is the same because it
        // is taken from the canonical form.
        assertNotEquals(SONG, messy);
        assertEquals(SongId.of(bytes), SongId.of(messy));
        // An id written as hex parses back to an equal id.
        assertEquals(SongId.of(bytes), SongId.parse(SongId.of(bytes).hex()).orElseThrow());
    }

    @Test
    void normalizeNumbersByFirstUseAndDropsEmptyDuplicateAndUnplayedPatterns() {
        Pattern a = new Pattern(List.of(new Note(0, 4, 80, List.of(60))));
        Pattern b = new Pattern(List.of(new Note(4, 4, 80, List.of(64, 67))));
        Pattern bUnsorted = new Pattern(List.of(new Note(4, 4, 80, List.of(67, 64, 64))));
        Track raw = new Track(TrackKind.PITCH, "groovy:keys", 80,
                List.of(b, a, new Pattern(List.of()), bUnsorted, a), List.of(2, 3, 1, 4, 0));
        Song song = new Song("T", "", 120, 4, 0, 5, List.of(raw));

        Song canonical = SongCanonical.normalize(song);
        Track track = canonical.tracks().getFirst();
        assertEquals(List.of(a, b), track.patterns());
        // a is used first and becomes 1, the empty pattern becomes 0, and b and bUnsorted (equal
        // once sorted and deduplicated) become 2, giving 1, 0, 2, 2, 0.
        assertEquals(List.of(1, 0, 2, 2, 0), track.sequence());
        assertEquals(List.of(), SongValidator.problems(canonical));
        // Normalizing twice changes nothing.
        assertEquals(canonical, SongCanonical.normalize(canonical));
    }

    @Test
    void validationNamesOutOfRangeValuesAndPassesACanonicalSong() {
        assertEquals(List.of(), SongValidator.problems(SONG));
        // The tempo of 20 is too slow, the note starting at step 14 runs past the bar, and the
        // velocity of 0 and pitch of 200 are out of range. Problems come back with song-level
        // fields first, then by their path into the tracks.
        Song bad = new Song("Bad", "", 20, 4, 0, 1, List.of(new Track(TrackKind.PITCH, "groovy:keys", 80,
                List.of(new Pattern(List.of(new Note(14, 4, 0, List.of(200))))), List.of(1))));
        assertEquals(List.of("tempo: 20 is outside 30 to 300",
                "tracks[0].patterns[0].notes[0].length: 4 is past the end of the bar",
                "tracks[0].patterns[0].notes[0].velocity: 0 is outside 1 to 100",
                "tracks[0].patterns[0].notes[0].pitches[0]: 200 is outside 24 to 108"), SongValidator.problems(bad));
    }

    @Test
    void theBundledDemoSongsReadFromTheClasspath() {
        List<Song> demos = BundledDemoSongs.all();
        assertEquals(BundledDemoSongs.IDS.size(), demos.size());
        // The first two bundled songs are the built-in demo songs.
        assertEquals(DemoSongs.all(), demos.subList(0, 2));
    }

    private static DecodeResult.Reason reason(DecodeResult result) {
        // The cast throws on a Success, which also fails the test.
        return ((DecodeResult.Failure) result).reason();
    }
}
