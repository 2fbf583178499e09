/*
 * Builds one WAV take from the command line. Every non-numeric argument after the output path is
 * imported as a song file, and its import summary and issues are printed. When no file arguments
 * are given, the demo songs are rendered instead. Songs are rendered one after another, joined
 * with silent gaps into a single float array, and measured for peak, RMS and non-finite samples
 * before WavWriter writes the file.
 */
package de.pelderix.groovy.logic.synth;

import de.pelderix.groovy.logic.importer.ImportIssue;
import de.pelderix.groovy.logic.importer.ImportResult;
import de.pelderix.groovy.logic.importer.SongImporter;
import de.pelderix.groovy.logic.song.Song;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Renders songs to a WAV for listening: the imported files given on the command
 * line, or {@link DemoSongs} when none are given, rendered with
 * {@link SongRenderer} into one take with a second of silence between songs.
 * Arguments: output path, then song files and optionally a sample rate.
 */
public final class RenderSongMain {

    /**
     * Length of the silence inserted between two songs; at 48000 Hz it comes to 48000 zero
     * samples.
     */
    public static final double GAP_SECONDS = 1.0;

    private RenderSongMain() {
    }

    public static void main(String[] args) throws IOException {
        // With no arguments at all, the take goes to the default path and the demos are rendered.
        Path out = Path.of(args.length > 0 ? args[0] : "build/renders/demo.wav");
        int sampleRate = SongRenderer.DEFAULT_SAMPLE_RATE;
        List<Song> songs = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            // An argument made only of digits sets the sample rate, and the last such argument
            // wins, so "a.mid 44100 b.mid 48000" renders both songs at 48000.
            if (args[i].matches("\\d+")) {
                sampleRate = Integer.parseInt(args[i]);
                continue;
            }
            Path file = Path.of(args[i]);
            ImportResult r = SongImporter.importBytes(
                    Files.readAllBytes(file), file.getFileName().toString());
            System.out.printf(Locale.ROOT, "%s: from %s, %d of %d tracks, %d of %d notes, %d bytes%n",
                    file.getFileName(), r.source().displayName(),
                    r.stats().tracksKept(), r.stats().tracksIn(),
                    r.stats().notesKept(), r.stats().notesIn(), r.stats().encodedBytes());
            for (ImportIssue issue : r.issues())
                System.out.printf(Locale.ROOT, "  %-7s %s%n",
                        issue.severity(), String.format(Locale.ROOT, issue.code().english(),
                                issue.count(), issue.detail()));
            // A file whose import yields no song is still reported above but adds nothing to the
            // take.
            r.song().ifPresent(songs::add);
        }
        // Stop only when real file arguments were given and none imported. Passing just a sample
        // rate still renders the demos.
        if (args.length > 1 && songs.isEmpty()
                && Arrays.stream(args, 1, args.length).anyMatch(a -> !a.matches("\\d+"))) {
            System.out.println("No song could be imported; nothing rendered.");
            return;
        }
        if (songs.isEmpty())
            songs.addAll(DemoSongs.all());

        List<float[]> parts = new ArrayList<>();
        int total = 0;
        for (Song song : songs) {
            long t0 = System.nanoTime();
            float[] pcm = SongRenderer.renderAll(song, InstrumentLookup.BUILT_IN, sampleRate);
            double ms = (System.nanoTime() - t0) / 1e6;
            System.out.printf(Locale.ROOT, "%-12s %6.2f s rendered in %5.0f ms%n",
                    song.title(), (double) pcm.length / sampleRate, ms);
            // The gap goes before every song except the first, so three songs get two gaps.
            if (!parts.isEmpty()) {
                parts.add(new float[(int) Math.round(GAP_SECONDS * sampleRate)]); // a second of silence
                total += parts.get(parts.size() - 1).length;
            }
            parts.add(pcm);
            total += pcm.length;
        }
        float[] all = new float[total];
        int at = 0;
        for (float[] p : parts) {
            System.arraycopy(p, 0, all, at, p.length);
            at += p.length;
        }

        double peak = 0, sum = 0;
        int nonFinite = 0;
        for (float s : all) {
            if (!Float.isFinite(s))
                nonFinite++;
            peak = Math.max(peak, Math.abs(s));
            sum += (double) s * s;
        }
        // Dividing by at least 1 keeps an empty take from producing NaN.
        double rms = Math.sqrt(sum / Math.max(1, all.length));

        WavWriter.write(out, all, sampleRate);
        // A silent take has a peak of 0, so log10 prints -Infinity dBFS.
        System.out.printf(Locale.ROOT,
                "%s: %.2f s at %d Hz, peak %.3f (%.1f dBFS), RMS %.3f (%.1f dBFS), %d NaN/Inf%n",
                out.toAbsolutePath(),
                (double) all.length / sampleRate, sampleRate,
                peak, 20 * Math.log10(peak), rms, 20 * Math.log10(rms), nonFinite);
    }
}
