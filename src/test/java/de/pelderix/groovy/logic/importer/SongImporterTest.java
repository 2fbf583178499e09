/*
 * Feeds SongImporter each supported input: MIDI bytes with a file name, a BeepBox link, BeepBox
 * JSON, Groovy JSON and share codes. Each result is checked for its detected source, its song, its
 * stats and any issues. A helper wraps raw event bytes in a minimal MIDI header and track chunk.
 * The failure cases each expect no song and at least one issue, and most expect a specific issue
 * code.
 */
package de.pelderix.groovy.logic.importer;

import de.pelderix.groovy.logic.song.Note;
import de.pelderix.groovy.logic.song.ShareCode;
import de.pelderix.groovy.logic.song.SongBinary;
import de.pelderix.groovy.logic.song.SongJson;
import de.pelderix.groovy.logic.synth.DemoSongs;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Every way into a song through SongImporter, and the ways it refuses. */
class SongImporterTest {

    /** A one-track Standard MIDI file, 96 ticks a beat, around the given events. */
    private static byte[] midi(byte[] events) {
        // The track length is written as one byte, so the events passed in must be fewer than 256
        // bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, (byte) events.length});
        out.writeBytes(events);
        return out.toByteArray();
    }

    /**
     * The single-note track used for the MIDI case.
     */
    private static final byte[] ONE_NOTE = {0, (byte) 0x90, 60, 100, 0x60, (byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0};

    @Test
    void eachFormatGivesASongWithStats() {
        ImportResult fromMidi = SongImporter.importBytes(midi(ONE_NOTE), "tune.mid");
        assertEquals(SourceFormat.MIDI, fromMidi.source());
        Note c = fromMidi.song().orElseThrow().tracks().getFirst().patterns().getFirst().notes().getFirst();
        // The note starts at step 0, lasts 4 steps and holds pitch 60.
        assertEquals(List.of(0, 4, List.of(60)), List.of(c.start(), c.length(), c.pitches()));
        assertEquals("Piano → keys", fromMidi.issue(IssueCode.INSTRUMENT_MAPPED).orElseThrow().detail());

        // A version-8 link: one chip note on the first pitch channel's first pattern.
        ImportResult fromLink = SongImporter.importText("https://example.invalid/#8p1cFHY0YL000000");
        assertEquals(SourceFormat.BEEPBOX_LINK, fromLink.source());
        // The last stats field is the song's binary size, which the loop below checks against
        // SongBinary's encoding.
        assertEquals(new ImportStats(1, 1, 4, 4, 50), fromLink.stats());
        assertTrue(fromLink.issue(IssueCode.LOOP_IGNORED).isPresent());

        ImportResult fromJson = SongImporter.importText("{\"format\":\"BeepBox\",\"beatsPerBar\":4,\"ticksPerBeat\":4,"
                + "\"beatsPerMinute\":100,\"channels\":[{\"type\":\"pitch\",\"instruments\":[{\"type\":\"chip\"}],"
                + "\"patterns\":[{\"notes\":[{\"pitches\":[60],\"points\":[{\"tick\":0},{\"tick\":4}]}]}],\"sequence\":[1]}]}");
        assertEquals(SourceFormat.BEEPBOX_JSON, fromJson.source());
        assertEquals(100, fromJson.song().orElseThrow().tempo());
        assertEquals(1, fromJson.stats().notesKept());

        // Both text forms of the demo song must report the same binary size.
        int bytes = SongBinary.encode(DemoSongs.lastCall()).length;
        // Groovy JSON and a share code must each give back the exact demo song, with all its
        // tracks and notes kept and no issues.
        for (String text : List.of(SongJson.write(DemoSongs.lastCall()), ShareCode.encode(DemoSongs.lastCall()))) {
            ImportResult r = SongImporter.importText(text);
            assertEquals(DemoSongs.lastCall(), r.song().orElseThrow());
            assertEquals(new ImportStats(4, 4, 30, 30, bytes), r.stats());
            assertEquals(List.of(), r.issues());
        }
    }

    @Test
    void malformedInputGivesIssuesAndNoSong() {
        // An event cut off mid-message may fail with any issue, which is why the expected code is
        // null.
        assertFailure(SongImporter.importBytes(midi(new byte[] {0, (byte) 0x90}), "cut.mid"), null);
        // A header chunk with nothing after its length is MALFORMED.
        assertFailure(SongImporter.importBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6}, "x.mid"), IssueCode.MALFORMED);
        // The link body cut short is MALFORMED, while the full body under another leading marker
        // is an UNSUPPORTED_VARIANT.
        assertFailure(SongImporter.importText("#8p1cFHY0YL0"), IssueCode.MALFORMED);
        assertFailure(SongImporter.importText("#jp1cFHY0YL000000"), IssueCode.UNSUPPORTED_VARIANT);
        // A known version with no song body is MALFORMED, and an unknown version is refused before
        // the body is read.
        assertFailure(SongImporter.importText("{\"format\":\"groovy\",\"version\":1}"), IssueCode.MALFORMED);
        assertFailure(SongImporter.importText("{\"format\":\"groovy\",\"version\":2}"), IssueCode.UNSUPPORTED_VERSION);
        // The share-code prefix chooses the version in the same way: grv1 with a bad body is
        // MALFORMED, and grv2 is unsupported.
        assertFailure(SongImporter.importText("grv1:AAAA"), IssueCode.MALFORMED);
        assertFailure(SongImporter.importText("grv2:AAAA"), IssueCode.UNSUPPORTED_VERSION);
        assertFailure(SongImporter.importText("hello"), IssueCode.UNRECOGNIZED_INPUT);
    }

    /**
     * Passing r::toString as the message prints the whole result only when an assertion fails.
     */
    private static void assertFailure(ImportResult r, IssueCode expected) {
        assertTrue(r.song().isEmpty(), r::toString);
        assertFalse(r.issues().isEmpty(), r::toString);
        if (expected != null)
            assertTrue(r.issue(expected).isPresent(), r::toString);
    }
}
