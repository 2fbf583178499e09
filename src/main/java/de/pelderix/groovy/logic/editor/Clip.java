package de.pelderix.groovy.logic.editor;

import de.pelderix.groovy.logic.song.DecodeResult;
import de.pelderix.groovy.logic.song.Note;
import de.pelderix.groovy.logic.song.Pattern;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongBinary;
import de.pelderix.groovy.logic.song.SongCanonical;
import de.pelderix.groovy.logic.song.SongLimits;
import de.pelderix.groovy.logic.song.SongValidator;
import de.pelderix.groovy.logic.song.Track;
import de.pelderix.groovy.logic.song.TrackKind;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * A run of bars copied from one track, with the track's kind and instrument, to be pasted elsewhere.
 *
 * <p>The clip travels as text: the prefix followed by the clip encoded as a one-track song in URL-safe
 * Base64.</p>
 */
public record Clip(TrackKind kind, String instrument, int stepsPerBar, List<List<Note>> bars) {
    public static final String PREFIX = "grvbars1:";

    private static final Base64.Encoder ENCODER =
            Base64.getUrlEncoder().withoutPadding();

    /**
     * Each bar and the outer list become unmodifiable copies, so later changes to the caller's
     * lists never reach the clip. List.copyOf throws on a null bar or a null note.
     */
    public Clip {
        List<List<Note>> copy = new ArrayList<>(bars.size());
        for (List<Note> bar : bars) copy.add(List.copyOf(bar));
        bars = List.copyOf(copy);
    }

    /** Bars {@code from..to} (inclusive, either order) off one track; bars without a pattern come out empty. */
    public static Clip of(Song song, int track, int from, int to) {
        Track t = song.tracks().get(track);
        int a = Math.max(0, Math.min(from, to));
        // The range is clipped to the song's bars on both ends.
        int b = Math.min(song.bars() - 1, Math.max(from, to));
        List<List<Note>> bars = new ArrayList<>(b - a + 1);
        for (int bar = a; bar <= b; bar++) {
            Pattern p = t.patternAt(bar);
            bars.add(p == null ? List.of() : p.notes());
        }
        return new Clip(t.kind(), t.instrument(), song.stepsPerBar(), bars);
    }

    /** How many of the clip's bars still fit behind {@code bar} in a {@code songBars}-bar song. */
    public int barsFitting(int bar, int songBars) {
        // With a 4-bar clip at bar 14 of a 16-bar song, 2 bars fit. A bar past the end gives 0,
        // never a negative count.
        return Math.max(0, Math.min(bars.size(), songBars - bar));
    }

    /**
     * The clip as a normalized one-track song. Empty bars get no pattern, only a 0 in the sequence.
     */
    Song asSong() {
        List<Pattern> patterns = new ArrayList<>();
        List<Integer> sequence = new ArrayList<>(bars.size());
        for (List<Note> notes : bars) {
            if (notes.isEmpty()) {
                // 0 in the sequence means no pattern. Pattern numbers start at 1, so bars [A,
                // empty, B] give the sequence [1, 0, 2].
                sequence.add(0);
            } else {
                patterns.add(new Pattern(notes));
                sequence.add(patterns.size());
            }
        }
        Track track = new Track(kind, instrument, 80, patterns, sequence);
        return SongCanonical.normalize(new Song("", "", 120, stepsPerBar / SongLimits.STEPS_PER_BEAT, 0, bars.size(), List.of(track)));
    }

    /** The transfer token, or {@code null} when the clip does not make a valid song. */
    public String encode() {
        Song song = asSong();
        if (!SongValidator.isValid(song)) return null;
        // The URL-safe alphabet without padding keeps '+', '/' and '=' out of the token.
        return PREFIX + ENCODER.encodeToString(SongBinary.encode(song));
    }

    public static boolean looksLikeClip(String text) {
        return text != null && text.strip().startsWith(PREFIX);
    }

    /**
     * The bars out of a token, or {@code null} when the text is not a clip, is too long, is not valid
     * Base64 or does not decode to a song with exactly one track.
     */
    public static Clip decode(String text) {
        if (!looksLikeClip(text)) return null;
        // Whitespace is stripped anywhere in the body, so a wrapped or re-indented paste still
        // decodes.
        String body = text.strip().substring(PREFIX.length()).replaceAll("\\s", "");
        // The length is checked before decoding. 32768 Base64 characters decode to at most 24576
        // bytes.
        if (body.length() > 32768) return null;
        byte[] bytes;
        try {
            // The URL decoder accepts missing padding but throws on '+' or '/' from the standard
            // alphabet.
            bytes = Base64.getUrlDecoder().decode(body);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Any result other than Success, and any song without exactly one track, is refused.
        if (!(SongBinary.decode(bytes) instanceof DecodeResult.Success(Song song))
                || song.tracks().size() != 1) return null;
        Track t = song.tracks().getFirst();
        List<List<Note>> bars = new ArrayList<>(song.bars());
        for (int bar = 0; bar < song.bars(); bar++) {
            Pattern p = t.patternAt(bar);
            bars.add(p == null ? List.of() : p.notes());
        }
        return new Clip(t.kind(), t.instrument(), song.stepsPerBar(), bars);
    }
}
