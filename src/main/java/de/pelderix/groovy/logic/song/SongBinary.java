/*
 * Turns a Song into the byte string described below and back again. Encoding writes the header,
 * then each field through text, ints and varint, with tracks, patterns and notes nested in that
 * order. Decoding checks size, magic and version, then parses with a Reader whose cursor walks the
 * same order. It then validates the song and re-encodes it, and accepts the song only when those
 * bytes equal the input. Every refusal comes back as a DecodeResult.Failure with a reason, never
 * as an exception.
 */
package de.pelderix.groovy.logic.song;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The song's binary form, what tapes, the library and the network carry: "GRV", a version byte,
 * then every field in order as unsigned variable-length integers (7 bits a byte, low first), text
 * as a byte count and UTF-8. One song has exactly one byte string, so its hash can name it.
 */
public final class SongBinary {

    private static final byte[] MAGIC = {'G', 'R', 'V'};
    /**
     * Compared with the raw fourth byte in decode, so it must stay below 128 to match as one
     * signed byte.
     */
    private static final int VERSION = 1;

    private SongBinary() {
    }

    /** The song's bytes exactly as given; callers normalize and validate first. */
    public static byte[] encode(Song song) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        out.writeBytes(MAGIC);
        out.write(VERSION);
        text(out, song.title());
        text(out, song.author());
        varint(out, song.tempo());
        varint(out, song.beatsPerBar());
        varint(out, song.swing());
        varint(out, song.bars());
        varint(out, song.tracks().size());
        for (Track track : song.tracks()) {
            // Stored as the enum ordinal, so reordering TrackKind's constants changes what stored
            // bytes decode to, and changes every song's id.
            varint(out, track.kind().ordinal());
            text(out, track.instrument());
            varint(out, track.volume());
            varint(out, track.patterns().size());
            for (Pattern pattern : track.patterns()) {
                varint(out, pattern.notes().size());
                for (Note note : pattern.notes()) {
                    varint(out, note.start());
                    varint(out, note.length());
                    varint(out, note.velocity());
                    ints(out, note.pitches());
                }
            }
            ints(out, track.sequence());
        }
        return out.toByteArray();
    }

    /** The length of {@link #encode}'s bytes, for songs of any size. */
    public static long encodedSize(Song song) {
        return encode(song).length;
    }

    /**
     * A song from bytes, never throwing. Success only for a valid song whose bytes are exactly
     * these, so truncated, padded or non-canonical input is refused.
     */
    public static DecodeResult decode(byte[] bytes) {
        // The size limit is checked before any parsing, so oversized input is refused at once.
        if (bytes.length > SongLimits.MAX_ENCODED_BYTES)
            return tooBig(bytes.length);
        if (bytes.length < 4 || !Arrays.equals(bytes, 0, 3, MAGIC, 0, 3))
            return malformed("not a Groovy song");
        if (bytes[3] != VERSION)
            return new DecodeResult.Failure(DecodeResult.Reason.UNSUPPORTED_VERSION,
                "binary version " + (bytes[3] & 0xff));
        Song song;
        try {
            song = new Reader(bytes).song();
        } catch (RuntimeException e) {
            return malformed("cut off or garbled");
        }
        List<String> problems = SongValidator.problems(song);
        // Only the first problem is reported.
        if (!problems.isEmpty())
            return malformed(problems.getFirst());
        // Refuses bytes that parse to a valid song but are not its one form. Zero padded as 0x80
        // 0x00 reads as 0 but encodes as 0x00. Invalid UTF-8 reads as replacement characters,
        // which encode differently.
        if (!Arrays.equals(encode(song), bytes))
            return malformed("not in canonical form");
        return new DecodeResult.Success(song);
    }

    /** The over-size failure, worded to follow "doesn't fit on a tape". */
    static DecodeResult tooBig(long bytes) {
        return new DecodeResult.Failure(DecodeResult.Reason.TOO_BIG,
            SongValidator.sizeProblem(bytes).replaceFirst("^song: ", ""));
    }

    private static DecodeResult malformed(String message) {
        return new DecodeResult.Failure(DecodeResult.Reason.MALFORMED, message);
    }

    private static void text(ByteArrayOutputStream out, String s) {
        // The length prefix counts UTF-8 bytes, not characters.
        byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        varint(out, utf8.length);
        out.writeBytes(utf8);
    }

    private static void ints(ByteArrayOutputStream out, List<Integer> values) {
        varint(out, values.size());
        for (int v : values)
            varint(out, v);
    }

    /** Negative values take five bytes, as their unsigned bits; they never pass validation. */
    private static void varint(ByteArrayOutputStream out, int value) {
        // Example, 300: the first pass writes 0x2C with the high bit set, 0xAC, and leaves 2,
        // written as the last byte, giving AC 02. The unsigned shift lets a negative value end
        // after five bytes.
        while ((value & ~0x7f) != 0) {
            out.write((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    /** Reads one song; throws on anything short, overlong or trailing. */
    private static final class Reader {
        private final byte[] bytes;
        /**
         * Starts past the magic and version that decode has already checked.
         */
        private int at = 4;

        Reader(byte[] bytes) {
            this.bytes = bytes;
        }

        Song song() {
            String title = text();
            String author = text();
            int tempo = varint();
            int beatsPerBar = varint();
            int swing = varint();
            int bars = varint();
            int trackCount = count();
            List<Track> tracks = new ArrayList<>();
            for (int t = 0; t < trackCount; t++) {
                TrackKind kind = TrackKind.values()[varint()];
                String instrument = text();
                int volume = varint();
                int patternCount = count();
                List<Pattern> patterns = new ArrayList<>();
                for (int p = 0; p < patternCount; p++) {
                    int noteCount = count();
                    List<Note> notes = new ArrayList<>();
                    for (int i = 0; i < noteCount; i++)
                        notes.add(new Note(varint(), varint(), varint(), ints()));
                    patterns.add(new Pattern(notes));
                }
                // The sequence comes after the patterns, as in encode.
                tracks.add(new Track(kind, instrument, volume, patterns, ints()));
            }
            if (at != bytes.length)
                throw new IllegalArgumentException("trailing bytes");
            return new Song(title, author, tempo, beatsPerBar, swing, bars, tracks);
        }

        private String text() {
            int n = count();
            // Invalid UTF-8 is not refused here; it becomes replacement characters, and the
            // canonical check in decode catches it.
            String s = new String(bytes, at, n, StandardCharsets.UTF_8);
            at += n;
            return s;
        }

        private List<Integer> ints() {
            int n = count();
            List<Integer> values = new ArrayList<>();
            for (int i = 0; i < n; i++)
                values.add(varint());
            return values;
        }

        /** A length, bounded by the bytes left, since each element takes at least one. */
        private int count() {
            int n = varint();
            // Negative when a five-byte number sets the sign bit. With 10 bytes left, a count of
            // 11 is refused before any loop runs.
            if (n < 0 || n > bytes.length - at)
                throw new IllegalArgumentException("count past the end");
            return n;
        }

        private int varint() {
            int value = 0;
            // Reads at most five bytes, at shifts 0 to 28; bits of the fifth byte beyond 32 are
            // dropped. AC 02 gives 0x2C plus 2 shifted by 7, 44 + 256 = 300. Reading past the end
            // of the array throws.
            for (int shift = 0; shift < 35; shift += 7) {
                int b = bytes[at++];
                value |= (b & 0x7f) << shift;
                if ((b & 0x80) == 0)
                    return value;
            }
            throw new IllegalArgumentException("overlong number");
        }
    }
}
