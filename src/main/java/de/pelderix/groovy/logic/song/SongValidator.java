package de.pelderix.groovy.logic.song;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Every rule a song must satisfy, as a {@link #problems list} rather than a single exception, so
 * that all of them can be reported at once.
 *
 * <p>Ranges and the encoded size are checked first, then {@link #canonicalProblems canonicality}.
 */
public final class SongValidator {

    private SongValidator() {}

    /**
     * Everything a song must not break: the ranges below, {@link #canonicalProblems canonicality},
     * and the encoded size. Empty = playable.
     */
    public static List<String> problems(Song song) {
        // rangeProblems reports a null song itself, so the early return below only keeps
        // canonicalProblems and encodedSize from ever seeing null.
        List<String> out = new ArrayList<>(rangeProblems(song));
        if (song == null)
            return out;
        // Only checked once the ranges are clean, so a song with broken fields still says what is
        // wrong instead of that it cannot be encoded.
        if (out.isEmpty()) {
            // Encoded size is limited to 24,576 bytes; sizeProblem builds the same message for
            // callers that only have a byte count.
            long bytes = SongBinary.encodedSize(song);
            if (bytes > SongLimits.MAX_ENCODED_BYTES)
                out.add(sizeProblem(bytes));
        }
        // Runs even when ranges failed; it skips sequence entries outside 1 to the pattern count,
        // so broken fields are not reported twice.
        out.addAll(canonicalProblems(song));
        return out;
    }

    /** True when the song has no problems at all. */
    public static boolean isValid(Song song) {
        return problems(song).isEmpty();
    }

    /** The over-size problem's words, for a caller that has the byte count but no song. */
    static String sizeProblem(long bytes) {
        // Prints grouped digits, e.g. 24576 as "24,576".
        return "song: encodes to " + number(bytes) + " bytes, at most "
            + number(SongLimits.MAX_ENCODED_BYTES);
    }

    /**
     * Field widths and ranges. Reports errors instead of clamping.
     */
    static List<String> rangeProblems(Song song) {
        List<String> out = new ArrayList<>();
        if (song == null) {
            out.add("song: missing");
            return out;
        }

        text(out, "title",  song.title(),  SongLimits.MAX_TITLE_CODE_POINTS);
        text(out, "author", song.author(), SongLimits.MAX_AUTHOR_CODE_POINTS);

        range(out, "tempo",        song.tempo(),        SongLimits.MIN_TEMPO, SongLimits.MAX_TEMPO);
        range(out, "beatsPerBar",  song.beatsPerBar(),  SongLimits.MIN_BEATS_PER_BAR, SongLimits.MAX_BEATS_PER_BAR);
        range(out, "swing",        song.swing(),        0, SongLimits.MAX_SWING);
        range(out, "bars",         song.bars(),         SongLimits.MIN_BARS, SongLimits.MAX_BARS);

        // Both bounds are checked separately, so an empty list gives exactly one problem.
        int trackCount = song.tracks().size();
        if (trackCount < SongLimits.MIN_TRACKS)
            out.add("tracks: none, at least 1");
        if (trackCount > SongLimits.MAX_TRACKS)
            out.add("tracks: " + trackCount + " tracks, at most 6");

        // The grid at the song's own time signature, or the widest grid if that is out of range.
        int stepsPerBar = SongLimits.stepsPerBar(
            inRange(song.beatsPerBar(), SongLimits.MIN_BEATS_PER_BAR, SongLimits.MAX_BEATS_PER_BAR)
                ? song.beatsPerBar()
                : SongLimits.MAX_BEATS_PER_BAR);

        for (int t = 0; t < trackCount; t++)
            track(out, "tracks[" + t + "]", song.tracks().get(t), song.bars(), stepsPerBar);

        return out;
    }

    private static void track(List<String> out, String path, Track track, int bars, int stepsPerBar) {
        if (track.kind() == null)
            out.add(path + ".kind: missing");
        instrument(out, path + ".instrument", track.instrument());
        range(out, path + ".volume", track.volume(), 0, SongLimits.MAX_VOLUME);

        int patterns = track.patterns().size();
        // With zero or negative bars, any pattern at all is too many.
        if (patterns > Math.max(bars, 0))
            out.add(path + ".patterns: " + patterns + " patterns, at most one per bar (" + bars + ")");

        int entries = track.sequence().size();
        if (entries != bars)
            out.add(path + ".sequence: " + entries + " entries, needs one per bar (" + bars + ")");

        for (int b = 0; b < entries; b++) {
            int entry = track.sequence().get(b);
            // 0 is an empty bar and 1 to patterns are one-based pattern numbers, e.g. with 3
            // patterns only 0 to 3 are valid.
            if (entry < 0 || entry > patterns)
                out.add(path + ".sequence[" + b + "]: " + entry + " is not a pattern (0 to " + patterns + ")");
        }

        for (int p = 0; p < patterns; p++)
            pattern(out, path + ".patterns[" + p + "]", track.patterns().get(p), track.kind(), stepsPerBar);
    }

    private static void pattern(List<String> out, String path, Pattern pattern, TrackKind kind, int stepsPerBar) {
        List<Note> notes = pattern.notes();
        // Every note is still checked past the limit, so all their problems are listed too.
        if (notes.size() > SongLimits.MAX_NOTES_PER_PATTERN)
            out.add(path + ".notes: " + notes.size() + " notes, at most 64");

        for (int i = 0; i < notes.size(); i++)
            note(out, path + ".notes[" + i + "]", notes.get(i), kind, stepsPerBar);

        // Notes of one pattern must not overlap; a chord is one note. Compared in order of start,
        // each note against the one that starts before it.
        List<Integer> order = new ArrayList<>(notes.size());
        for (int i = 0; i < notes.size(); i++)
            order.add(i);
        // List.sort is stable, so notes with equal starts keep their list order and are then
        // always reported as overlapping.
        order.sort(Comparator.comparingInt(index -> notes.get(index).start()));
        for (int k = 1; k < order.size(); k++) {
            Note earlier = notes.get(order.get(k - 1));
            Note later = notes.get(order.get(k));
            // Widened to long so a huge length cannot wrap around and hide an overlap.
            if (later.start() < (long) earlier.start() + earlier.length())
                out.add(path + ".notes[" + order.get(k) + "]: overlaps notes["
                    + order.get(k - 1) + "] (a chord is one note with several pitches)");
        }
    }

    private static void note(List<String> out, String path, Note note, TrackKind kind, int stepsPerBar) {
        // The note must fit its bar, e.g. with 16 steps, start 12 allows lengths 1 to 4.
        boolean startOk = range(out, path + ".start", note.start(), 0, stepsPerBar - 1);
        // The end of the bar is only checked when the start is inside it.
        if (note.length() < 1)
            out.add(path + ".length: " + note.length() + ", at least 1");
        else if (startOk && note.length() > stepsPerBar - note.start())
            out.add(path + ".length: " + note.length() + " is past the end of the bar");

        range(out, path + ".velocity", note.velocity(), SongLimits.MIN_VELOCITY, SongLimits.MAX_VELOCITY);

        List<Integer> pitches = note.pitches();
        if (pitches.size() < SongLimits.MIN_PITCHES_PER_NOTE)
            out.add(path + ".pitches: none, at least 1");
        if (pitches.size() > SongLimits.MAX_PITCHES_PER_NOTE)
            out.add(path + ".pitches: " + pitches.size() + " pitches, at most 4");

        for (int i = 0; i < pitches.size(); i++) {
            // With a null kind, neither check runs; the missing kind is already reported.
            int pitchOrSlot = pitches.get(i);
            // A drum step is a slot, not a sound.
            if (kind == TrackKind.PITCH && !inRange(pitchOrSlot, SongLimits.MIN_PITCH, SongLimits.MAX_PITCH))
                out.add(path + ".pitches[" + i + "]: " + pitchOrSlot + " is outside 24 to 108");
            else if (kind == TrackKind.DRUM && !inRange(pitchOrSlot, 0, 11))
                out.add(path + ".pitches[" + i + "]: " + pitchOrSlot + " is not a kit slot (0 to 11)");
        }
    }

    /**
     * The rules of canonical form: patterns numbered in order of first use, no empty, duplicate
     * or unplayed patterns, notes sorted by start and chord pitches strictly ascending.
     */
    static List<String> canonicalProblems(Song song) {
        List<String> out = new ArrayList<>();

        for (int t = 0; t < song.tracks().size(); t++) {
            String track = "tracks[" + t + "]";
            List<Pattern> patterns = song.tracks().get(t).patterns();

            boolean[] played = new boolean[patterns.size()];
            // Next pattern number not yet played; repeats of earlier numbers are fine, e.g.
            // 1,0,2,1,3 passes and 2,1 is flagged at the 2.
            int expected = 1;
            boolean numberingFlagged = false;
            for (int b = 0; b < song.tracks().get(t).sequence().size(); b++) {
                int slot = song.tracks().get(t).sequence().get(b);
                // 0 (an empty bar) is skipped here as well.
                if (slot < 1 || slot > patterns.size())
                    continue;           // reported by rangeProblems
                played[slot - 1] = true;
                if (slot == expected) {
                    expected++;
                } else if (slot > expected && !numberingFlagged) {
                    // Reported once per track.
                    numberingFlagged = true;
                    out.add(track + ".sequence[" + b + "]: pattern " + slot
                        + " plays before pattern " + expected
                        + " (patterns are numbered in order of first use)");
                }
            }

            for (int p = 0; p < patterns.size(); p++) {
                String pattern = track + ".patterns[" + p + "]";
                List<Note> notes = patterns.get(p).notes();
                if (notes.isEmpty())
                    out.add(pattern + ": has no notes (an empty bar is 0 in the sequence)");
                // Quadratic in the pattern count; only the first earlier match is reported.
                for (int q = 0; q < p; q++)
                    if (patterns.get(q).equals(patterns.get(p))) {
                        out.add(pattern + ": the same as patterns[" + q + "]"
                            + " (identical patterns are merged)");
                        break;
                    }
                if (!played[p])
                    out.add(pattern + ": no bar plays it");
                for (int i = 0; i < notes.size(); i++) {
                    // Checks neighbours only, so each descent is reported once.
                    if (i > 0 && notes.get(i).start() < notes.get(i - 1).start())
                        out.add(pattern + ".notes[" + i + "]: starts before notes[" + (i - 1)
                            + "] (notes are sorted by start)");
                    // No ranges in here: rangeProblems reports them.
                    List<Integer> pitches = notes.get(i).pitches();
                    // Strict, so a repeated pitch in one chord is also rejected.
                    for (int k = 1; k < pitches.size(); k++)
                        if (pitches.get(k) <= pitches.get(k - 1)) {
                            out.add(pattern + ".notes[" + i + "].pitches: not strictly ascending");
                            break;
                        }
                }
            }
        }

        return out;
    }

    /* --------------------------------------------------------- field checks */

    private static void text(List<String> out, String path, String value, int max) {
        if (value == null) {
            out.add(path + ": missing");
            return;
        }
        // Counts code points, so a surrogate pair is one character; too long text skips the
        // cleanliness check.
        int cps = value.codePointCount(0, value.length());
        if (cps > max) {
            out.add(path + ": " + cps + " characters, at most " + max);
            return;
        }
        if (!SongText.isClean(value, max))
            out.add(path + ": not clean text (control characters, §, or extra spaces)");
    }

    private static void instrument(List<String> out, String path, String value) {
        if (value == null) {
            out.add(path + ": missing");
            return;
        }
        // UTF-16 length is enough here: any non-ASCII character fails isInstrumentId anyway.
        if (value.length() > SongLimits.MAX_INSTRUMENT_ID_BYTES) {
            out.add(path + ": " + value.length() + " characters, at most 64");
            return;
        }
        if (!isInstrumentId(value))
            out.add(path + ": not an id like groovy:keys (namespace:path, lowercase)");
    }

    /**
     * {@code namespace:path}, lowercase.
     * Controls — which include NUL — are rejected here, not by a length cap.
     */
    static boolean isInstrumentId(String value) {
        // Only the first colon splits; a later colon fails the character check. An empty string
        // has no colon and fails here.
        int colon = value.indexOf(':');
        if (colon <= 0 || colon == value.length() - 1)
            return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (i == colon)
                continue;
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                || c == '_' || c == '.' || c == '-'
                || (c == '/' && i > colon);     // the path may nest; the namespace may not
            if (!ok)
                return false;
        }
        return true;
    }

    private static boolean range(List<String> out, String path, int value, int min, int max) {
        if (inRange(value, min, max))
            return true;
        out.add(path + ": " + value + " is outside " + min + " to " + max);
        return false;
    }

    private static boolean inRange(int value, int min, int max) {
        return value >= min && value <= max;
    }

    static String number(long n) {
        // Locale.ROOT keeps the comma grouping the same whatever the default locale.
        return String.format(Locale.ROOT, "%,d", n);
    }
}
