/*
 * Runs RenderSongMain.main in-process with its output captured, then checks what it printed and
 * the WAV file it wrote. With only an output path it renders the demo songs. Given input files and
 * a trailing sample rate, it imports each file, prints one report line per file, and renders them
 * at that rate. When no file imports, it prints a notice and writes nothing. assertWav checks the
 * standard 44-byte PCM header against the file's real size and requires an audible peak.
 */
package de.pelderix.groovy.logic.synth;

import de.pelderix.groovy.logic.song.SongJson;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** RenderSongMain as run from the command line: demo songs or imported files into one WAV. */
class RenderSongMainTest {

    @TempDir
    Path dir;

    /** Runs the program and returns what it printed. */
    private static String run(Object... args) throws IOException {
        // System.out is swapped for a buffer and restored in finally, even if main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            String[] a = new String[args.length];
            // Taking Objects lets a test pass Paths and ints in one call.
            for (int i = 0; i < args.length; i++) a[i] = args[i].toString();
            RenderSongMain.main(a);
        } finally {
            System.setOut(old);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** A mono 16-bit PCM WAV at the rate, whose header sizes match the file, and not silent. */
    private static void assertWav(Path file, int sampleRate) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
        String tags = new String(b.array(), 0, 40, StandardCharsets.US_ASCII);
        assertEquals(("RIFF WAVEfmt data"), tags.substring(0, 4) + " " + tags.substring(8, 16) + tags.substring(36, 40));
        // The RIFF size at offset 4 counts everything after the first 8 bytes.
        assertEquals(b.capacity() - 8, b.getInt(4));
        assertEquals(1, b.getShort(20), "PCM");
        assertEquals(1, b.getShort(22), "mono");
        assertEquals(sampleRate, b.getInt(24));
        assertEquals(16, b.getShort(34));
        // The data size at offset 40 equals the file length minus 44, so the header is exactly 44
        // bytes and the samples start right after it.
        assertEquals(b.capacity() - 44, b.getInt(40));
        int peak = 0;
        // The loop reads every 16-bit little-endian sample and keeps the largest magnitude.
        for (int i = 44; i < b.capacity(); i += 2) peak = Math.max(peak, Math.abs(b.getShort(i)));
        assertTrue(peak > 1000, "peak " + peak);
    }

    @Test
    void theDemoSongsRenderIntoOneWav() throws IOException {
        Path out = dir.resolve("renders/demo.wav");
        // With only an output path, the demo songs are rendered at the default 48000 Hz.
        String printed = run(out);
        assertTrue(printed.contains("Night Drive") && printed.contains("Last Call"), printed);
        assertWav(out, 48_000);
    }

    @Test
    void namedFilesAreImportedReportedAndRenderedAtTheGivenRate() throws IOException {
        // Format 1: a tempo track, then C, E and G, a beat each, on channel 1.
        byte[] notes = {0, (byte) 0x90, 60, 100, 0x60, (byte) 0x80, 60, 0, 0, (byte) 0x90, 64, 100,
                0x60, 64, 0, 0, 67, 100, 0x60, 67, 0, 0, (byte) 0xFF, 0x2F, 0};
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        // The first track chunk holds only the tempo event; the second chunk's length byte comes
        // from notes.length.
        midi.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, 2, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 11, 0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xFF, 0x2F, 0,
                'M', 'T', 'r', 'k', 0, 0, 0, (byte) notes.length});
        midi.writeBytes(notes);
        Path a = Files.write(dir.resolve("a.mid"), midi.toByteArray());
        Path b = Files.writeString(dir.resolve("b.txt"), SongJson.write(DemoSongs.lastCall()));
        Path out = dir.resolve("out.wav");

        // The output path comes first, then the input files, then the sample rate last.
        String printed = run(out, a, b, 44_100);
        assertTrue(printed.contains("a.mid: from MIDI, 1 of 1 tracks, 3 of 3 notes"), printed);
        assertTrue(printed.contains("b.txt: from Groovy JSON, 4 of 4 tracks"), printed);
        assertWav(out, 44_100);
    }

    @Test
    void nothingIsWrittenWhenNoNamedFileImports() throws IOException {
        // A truncated MIDI header and plain text both fail to import.
        Path a = Files.write(dir.resolve("a.mid"), new byte[] {'M', 'T', 'h', 'd', 0});
        Path b = Files.writeString(dir.resolve("b.txt"), "not a song");
        Path out = dir.resolve("out.wav");
        assertTrue(run(out, a, b, 44_100).contains("No song could be imported; nothing rendered."));
        // No output file is created when no input imported.
        assertFalse(Files.exists(out));
    }
}
