/*
 * Parses Standard MIDI File bytes into tracks of note, program, pitch-bend, tempo and
 * time-signature events, after unwrapping a RIFF RMID container if there is one. read walks the
 * header and chunks with a Cursor and gives each MTrk chunk its own TrackReader, whose Cursor ends
 * at that chunk. The running event count is handed from one TrackReader to the next, so the limit
 * covers the whole file. Running out of data throws End, which read catches to keep the partial
 * track and mark the file truncated. IllegalArgumentException from bad event bytes is not caught
 * and leaves read.
 */
package de.pelderix.groovy.logic.importer.midi;

import de.pelderix.groovy.logic.importer.IssueCode;
import de.pelderix.groovy.logic.song.SongLimits;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a Standard MIDI File, bare or in a RIFF {@code RMID} wrapper, into an {@link SmfFile}.
 * A file that ends early keeps what was read and is marked truncated.
 */
final class SmfReader {

    private SmfReader() {}

    /** The file, or the error and its detail. */
    record Result(SmfFile file, IssueCode error, String detail) {
        /**
         * A success always carries a file; failure leaves the file null.
         */
        boolean ok() {
            return file != null;
        }
    }

    /** Thrown when the data ends inside a chunk or an event. */
    private static final class End extends RuntimeException {
        End() {
            // The exception has no message, no cause, no suppression and no stack trace, which
            // keeps it cheap as a control-flow signal.
            super(null, null, false, false);
        }
    }

    private static Result failure(IssueCode code, String detail) {
        return new Result(null, code, detail);
    }

    static Result read(byte[] bytes) {
        int at = 0;
        int end = bytes.length;
        // The RIFF form type sits at offset 8, after the tag and the 4-byte size.
        if (is(bytes, 0, "RIFF") && is(bytes, 8, "RMID")) {
            // RIFF sizes are little-endian; chunks are padded to an even length.
            long p = 12;
            // Each subchunk is an 8-byte header plus its size rounded up to even, so a size of 5
            // advances p by 8 + 6 = 14; p is a long so that large sizes can't wrap.
            while (p + 8 <= bytes.length && !is(bytes, (int) p, "data"))
                p += 8 + ((le32(bytes, (int) p + 4) + 1) & ~1L);
            if (p + 8 > bytes.length) return failure(IssueCode.MALFORMED, "no MIDI data in the RIFF file");
            at = (int) p + 8;
            // at - 4 is the data chunk's size field; the end is clipped to the array.
            end = (int) Math.min(bytes.length, at + le32(bytes, at - 4));
        }
        // 14 bytes hold MThd, a 4-byte length and three 16-bit fields.
        if (end - at < 14 || !is(bytes, at, "MThd")) return failure(IssueCode.MALFORMED, "not a MIDI file");
        Cursor c = new Cursor(bytes, at + 4, end);
        long headerLength = c.u32();
        int format = c.u16();
        int trackCount = c.u16();
        int division = c.u16();
        // A header shorter than 6 can't hold the fields just read; a longer one is skipped,
        // because tracks start at at + 8 + headerLength.
        if (headerLength < 6) return failure(IssueCode.MALFORMED, "bad MIDI header");
        // Format 0 holds one track and format 1 parallel tracks; format 2 and above is refused.
        if (format > 1) return failure(IssueCode.UNSUPPORTED_VARIANT, "MIDI format " + format);
        // A set top bit means the division counts SMPTE frames, not ticks per quarter note.
        if ((division & 0x8000) != 0) return failure(IssueCode.UNSUPPORTED_VARIANT, "SMPTE timing");
        if (division == 0) return failure(IssueCode.MALFORMED, "zero ticks per quarter note");

        List<SmfFile.Track> tracks = new ArrayList<>();
        boolean truncated = false;
        int events = 0;
        long next = at + 8 + headerLength;
        // Only as many MTrk chunks as the header declares are read; chunks of other types don't
        // count toward that number.
        while (tracks.size() < trackCount) {
            // When not even a chunk header remains, the tracks read so far are kept.
            if (next + 8 > end) {
                truncated = true;
                break;
            }
            c.pos = (int) next;
            boolean track = is(bytes, c.pos, "MTrk");
            c.pos += 4;
            long length = c.u32();
            // next points past this chunk before anything is skipped, and it can exceed end when
            // the stated length runs past the data.
            next = c.pos + length;
            // Chunks of other types are skipped, as the format asks.
            if (!track) continue;
            // The track's cursor stops at whichever comes first, the chunk end or the data end, so
            // a track never reads into the next chunk.
            TrackReader t = new TrackReader(new Cursor(bytes, c.pos, (int) Math.min(end, next)), events);
            try {
                t.read();
            } catch (End e) {
                truncated = true;
            }
            // A chunk whose stated length runs past the data counts as truncated even when its
            // events parsed.
            truncated |= next > end;
            events = t.events;
            // This also catches add throwing End at the limit, so an oversized file fails instead
            // of returning truncated.
            if (events > SongLimits.MAX_IMPORT_SOURCE_EVENTS) return failure(IssueCode.INPUT_TOO_LARGE, null);
            tracks.add(new SmfFile.Track(t.name, t.endTick, t.out));
        }
        return new Result(new SmfFile(format, division, tracks, truncated, events), null, null);
    }

    /** One track's events, in file order. */
    private static final class TrackReader {
        final Cursor c;
        final List<SmfFile.Event> out = new ArrayList<>();
        int events;
        String name;
        long tick;
        long endTick;

        TrackReader(Cursor c, int events) {
            this.c = c;
            this.events = events;
        }

        void read() {
            // running holds the last channel status for running status; 0 means there is none.
            int running = 0;
            while (true) {
                // A track without its end-of-track event ends where its data does.
                if (c.pos >= c.end) return;
                // Delta times add up to an absolute tick; endTick follows every event, so it ends
                // at the end-of-track tick or at the last event read.
                tick += c.vlq();
                endTick = tick;
                int status = c.u8();
                // A data byte in the status position reuses the running status; the step back lets
                // channel read it as its first data byte, so 90 3C 40 3C 00 gives two note-ons.
                if (status < 0x80) {
                    if (running == 0) throw new IllegalArgumentException("data byte without a status");
                    c.pos--;
                    status = running;
                }
                // Channel messages set the running status; meta and sysex events clear it.
                if (status < 0xF0) {
                    running = status;
                    channel(status >> 4, status & 15);
                } else if (status == 0xFF) {
                    running = 0;
                    int type = c.u8();
                    int length = (int) c.vlq();
                    int from = c.pos;
                    // Skipping first proves that the meta data lies inside the chunk before it is
                    // read below.
                    c.skip(length);
                    if (type == 0x2F) return;
                    // Only the first track name is kept, read as UTF-8. Tempo joins three
                    // big-endian bytes, so 07 A1 20 gives 500000. A time signature keeps its first
                    // two bytes.
                    if (type == 0x03 && name == null)
                        name = new String(c.data, from, length, StandardCharsets.UTF_8);
                    else if (type == 0x51 && length >= 3)
                        add(SmfFile.Kind.TEMPO, 0, c.data[from] << 16 & 0xFF0000 | c.data[from + 1] << 8 & 0xFF00
                                | c.data[from + 2] & 0xFF, 0);
                    else if (type == 0x58 && length >= 2)
                        add(SmfFile.Kind.TIME_SIGNATURE, 0, c.data[from] & 0xFF, c.data[from + 1] & 0xFF);
                } else if (status == 0xF0 || status == 0xF7) {
                    running = 0;
                    // The sysex body is skipped over its length prefix.
                    c.skip((int) c.vlq());
                } else {
                    throw new IllegalArgumentException("unexpected status " + status);
                }
            }
        }

        private void channel(int type, int channel) {
            // Types A and B are read with two data bytes and dropped by the default case.
            int d1 = c.u8();
            // Program change and channel pressure carry one data byte, the rest two.
            int d2 = type == 0xC || type == 0xD ? 0 : c.u8();
            switch (type) {
                case 0x8 -> add(SmfFile.Kind.NOTE_OFF, channel, d1, d2);
                case 0x9 -> add(SmfFile.Kind.NOTE_ON, channel, d1, d2);
                case 0xC -> add(SmfFile.Kind.PROGRAM, channel, d1, 0);
                // Pitch bend joins two 7-bit bytes, low byte first, so d1 0x00 and d2 0x40 give
                // 8192.
                case 0xE -> add(SmfFile.Kind.PITCH_BEND, channel, d2 << 7 | d1, 0);
                default -> { }
            }
        }

        private void add(SmfFile.Kind kind, int channel, int d1, int d2) {
            out.add(new SmfFile.Event(tick, kind, channel, d1, d2));
            // Passing the limit ends reading through End, and read then fails the file.
            if (++events > SongLimits.MAX_IMPORT_SOURCE_EVENTS) throw new End();
        }
    }

    /** Big-endian reads that throw {@link End} at the end of the data. */
    private static final class Cursor {
        final byte[] data;
        final int end;
        int pos;

        Cursor(byte[] data, int pos, int end) {
            this.data = data;
            this.pos = pos;
            this.end = end;
        }

        int u8() {
            // Reads are bounded by end, not by the array length.
            if (pos >= end) throw new End();
            return data[pos++] & 0xFF;
        }

        int u16() {
            return u8() << 8 | u8();
        }

        long u32() {
            // Returned as a long so values of 2^31 and above stay positive.
            return (long) u16() << 16 | u16();
        }

        long vlq() {
            long v = 0;
            for (int i = 0; i < 4; i++) {
                int b = u8();
                // Each byte gives seven bits, and a set high bit means more follow, so 81 00 gives
                // 128; four bytes allow at most 28 bits.
                v = v << 7 | b & 0x7F;
                if (b < 0x80) return v;
            }
            throw new IllegalArgumentException("variable-length number longer than four bytes");
        }

        void skip(int n) {
            // A negative length, such as a cast vlq, counts as running out, the same as a length
            // past end.
            if (n < 0 || n > end - pos) throw new End();
            pos += n;
        }
    }

    private static boolean is(byte[] b, int at, String tag) {
        // Out-of-range offsets give false instead of throwing; each byte is compared with an ASCII
        // character.
        if (at < 0 || at + 4 > b.length) return false;
        for (int i = 0; i < 4; i++) if (b[at + i] != tag.charAt(i)) return false;
        return true;
    }

    private static long le32(byte[] b, int at) {
        // Little-endian, so the bytes 04 00 00 00 give 4.
        return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
    }
}
