/*
 * Keeps one immutable Song as the working state and changes it only through edit(), which runs an
 * operator on a base state (the open gesture's base or the current song), turns a thrown
 * PatternEdits.Refused into its result, and adopts the outcome only when it differs from the
 * current song, pushing the prior song onto undo and clearing redo. Track, pattern and song-level
 * setters validate indices against the current song before calling edit. Note edits go through
 * editNotes, which resolves a bar's 1-based pattern number from the track sequence, can create a
 * pattern, and hands the note list to PatternEdits. Canonical form, validator problems and encoded
 * size are cached per song instance by measure().
 */
package de.pelderix.groovy.logic.editor;

import de.pelderix.groovy.logic.song.Note;
import de.pelderix.groovy.logic.song.Pattern;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongBinary;
import de.pelderix.groovy.logic.song.SongCanonical;
import de.pelderix.groovy.logic.song.SongLimits;
import de.pelderix.groovy.logic.song.SongText;
import de.pelderix.groovy.logic.song.SongValidator;
import de.pelderix.groovy.logic.song.Track;
import de.pelderix.groovy.logic.song.TrackKind;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * The song being edited and the edit operations on it. The song model is immutable; edits
 * rebuild only the affected tracks and patterns.
 *
 * <p>Undo/redo is snapshot-based: each successful edit pushes the prior {@link Song}; continuous
 * adjustments (tempo, volume) coalesce into one undo step per {@link #endGesture() gesture},
 * keyed by a caller-chosen string. Edits that turn out to be no-ops leave the history untouched.
 *
 * <p>{@link #toSong()} always yields the canonically normalized song, and validity is reported
 * on it via {@link #isValid()}.
 */
public final class SongDraft {

    /**
     * push() trims the oldest snapshots from the tail once the undo deque grows past this count.
     */
    public static final int UNDO_DEPTH = 100;

    public static final int DEFAULT_TEMPO = 120;
    public static final int DEFAULT_BEATS_PER_BAR = 4;
    public static final int DEFAULT_BARS = 8;

    /**
     * Replaced only by the constructor, edit(), undo(), redo() and endGesture(); song() returns it
     * without canonical normalization.
     */
    private Song song;
    /**
     * The head holds the most recent prior state (push, pop and peek act on the head), and
     * removeLast drops the oldest.
     */
    private final Deque<Song> undo = new ArrayDeque<>();
    private final Deque<Song> redo = new ArrayDeque<>();

    /**
     * Key of the open gesture; null means an edit with any key, including null, starts a new undo
     * step.
     */
    private String gesture;
    /**
     * The song current when the gesture opened; it is the same object pushed onto undo, which
     * endGesture checks by identity.
     */
    private Song gestureBase;

    /**
     * Compared by identity in measure(), so any new Song instance triggers a recompute even if it
     * equals the last one.
     */
    private Song measuredFor;
    private Song canonical;
    private List<String> problems;
    private long encodedSize;

    private SongDraft(Song song) {
        this.song = song;
    }

    /** A fresh song: defaults, one empty pitch track and one empty drum track. */
    public static SongDraft blank() {
        // Empty title and author, swing 0; unlike of(), this state is not normalized, but toSong()
        // normalizes whatever is current.
        return new SongDraft(new Song("", "", DEFAULT_TEMPO, DEFAULT_BEATS_PER_BAR, 0, DEFAULT_BARS,
                List.of(emptyTrack(TrackKind.PITCH, DEFAULT_BARS), emptyTrack(TrackKind.DRUM, DEFAULT_BARS))));
    }

    /** Resume editing an existing song; stored values pass through canonical clamping first. */
    public static SongDraft of(Song song) {
        return new SongDraft(SongCanonical.normalize(song));
    }

    // ---- reading -------------------------------------------------------------------------------

    public Song song() {
        return song;
    }

    public Song toSong() {
        // Refreshes the cache first, so the canonical song always matches the current working
        // song.
        measure();
        return canonical;
    }

    public List<String> problems() {
        measure();
        return problems;
    }

    /** True when the canonical song has no validator problem. */
    public boolean isValid() {
        return problems().isEmpty();
    }

    public long encodedSize() {
        measure();
        return encodedSize;
    }

    public boolean isEmpty() {
        // Looks only at pattern pools of the canonical song; sequence entries are ignored.
        for (Track t : toSong().tracks()) {
            if (!t.patterns().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Canonical form, problems and encoded size, recomputed when the song has changed. */
    private void measure() {
        // Identity check: edits always install a new Song object, so this skips work only when
        // nothing was adopted since the last call.
        if (measuredFor == song) {
            return;
        }
        canonical = SongCanonical.normalize(song);
        // The validator's list is copied into an unmodifiable list before being exposed.
        problems = List.copyOf(SongValidator.problems(canonical));
        encodedSize = SongBinary.encodedSize(canonical);
        measuredFor = song;
    }

    public int trackCount() {
        return song.tracks().size();
    }

    public Track track(int track) {
        return song.tracks().get(track);
    }

    public int stepsPerBar() {
        return song.stepsPerBar();
    }

    /**
     * Sequence entries are 1-based pattern numbers, with 0 meaning the bar plays no pattern
     * (editNotes indexes the pool with number - 1).
     */
    public int patternNumber(int track, int bar) {
        return track(track).sequence().get(bar);
    }

    public int patternCount(int track) {
        return track(track).patterns().size();
    }

    /** How many bars play this pattern number. */
    public int barsPlaying(int track, int number) {
        // Number 0 means no pattern, so empty bars are not counted.
        if (number == 0) {
            return 0;
        }
        return Collections.frequency(track(track).sequence(), number);
    }

    public List<Note> notes(int track, int bar) {
        Pattern p = track(track).patternAt(bar);
        // A bar with no pattern reads as an empty immutable list.
        return p == null ? List.of() : p.notes();
    }

    /** The note sounding at {@code step} (covering, not just starting), or null. */
    public Note noteAt(int track, int bar, int step) {
        // Returns the first note in list order whose [start, end) range contains the step.
        return PatternEdits.covering(notes(track, bar), step);
    }

    // ---- undo ----------------------------------------------------------------------------------

    public boolean canUndo() {
        return !undo.isEmpty();
    }

    public boolean canRedo() {
        return !redo.isEmpty();
    }

    /** True while there is neither undo nor redo history. */
    public boolean isPristine() {
        return undo.isEmpty() && redo.isEmpty();
    }

    public boolean undo() {
        // Closing the gesture first lets a gesture that returned to its start drop its own undo
        // entry before this pops.
        endGesture();
        // Snapshots equal to the current song are discarded without effect, so undo always
        // produces a visible change; returns false once the stack runs out.
        while (!undo.isEmpty()) {
            Song previous = undo.pop();
            if (!previous.equals(song)) {
                // The current state goes to redo so redo() can restore it.
                redo.push(song);
                song = previous;
                return true;
            }
        }
        return false;
    }

    public boolean redo() {
        endGesture();
        if (redo.isEmpty()) {
            return false;
        }
        // Goes through push() so depth trimming applies; redo history beyond this step is kept.
        push(song);
        song = redo.pop();
        return true;
    }

    /**
     * Close the current gesture: subsequent edits with the same key open a new one. A gesture
     * that ended back at its starting state drops its undo step.
     */
    public void endGesture() {
        // All three must hold: a gesture is open, its own snapshot is still the top undo entry
        // (identity), and the song ended equal to it. Example: a tempo drag 120 to 130 back to 120
        // leaves no undo step, and song is set back to the base object itself.
        if (gestureBase != null && undo.peek() == gestureBase && song.equals(gestureBase)) {
            undo.pop();
            song = gestureBase;
        }
        gesture = null;
        gestureBase = null;
    }

    public EditResult replace(Song next) {
        // A null key closes any open gesture; if the normalized song equals the current one the
        // result is UNCHANGED and history is untouched.
        return edit(null, s -> SongCanonical.normalize(next));
    }

    private void push(Song state) {
        undo.push(state);
        while (undo.size() > UNDO_DEPTH) {
            undo.removeLast();
        }
    }

    /**
     * The single mutation choke-point: run {@code op} against the right base state (the gesture
     * base while continuing a gesture, else the current song), adopt the result if it changed
     * anything. {@code null} key closes any open gesture first.
     */
    private EditResult edit(String key, UnaryOperator<Song> op) {
        // Only a non-null key equal to the open gesture's key continues it.
        boolean continuing = key != null && key.equals(gesture);
        if (!continuing) {
            endGesture();
        }
        // While continuing, the operator runs on the gesture's base, so each step of a gesture
        // replaces the previous step's result instead of building on it.
        Song base = continuing ? gestureBase : song;
        Song next;
        try {
            next = op.apply(base);
        } catch (PatternEdits.Refused r) {
            return r.result;
        }
        // Compared with the current song, not the base; an unchanged result opens no gesture and
        // pushes nothing.
        if (next.equals(song)) {
            return EditResult.UNCHANGED;
        }
        // Only the first edit of a gesture pushes a snapshot; later steps with the same key share
        // that single undo entry.
        if (!continuing) {
            push(song);
            gesture = key;
            gestureBase = song;
        }
        // Any adopted change invalidates the redo history.
        redo.clear();
        song = next;
        return EditResult.CHANGED;
    }

    // ---- song-level edits ----------------------------------------------------------------------

    public EditResult setTitle(String title) {
        // Null becomes empty before cleaning; the fixed key "title" coalesces consecutive title
        // edits into one undo step until endGesture.
        String clean = SongText.clean(title == null ? "" : title, SongLimits.MAX_TITLE_CODE_POINTS);
        return edit("title", s -> withFields(s, clean, s.tempo(), s.beatsPerBar(), s.swing()));
    }

    public EditResult setTempo(int tempo, String gesture) {
        int t = clamp(tempo, SongLimits.MIN_TEMPO, SongLimits.MAX_TEMPO);
        return edit(gesture, s -> withFields(s, s.title(), t, s.beatsPerBar(), s.swing()));
    }

    public EditResult setSwing(int swing, String gesture) {
        int w = clamp(swing, 0, SongLimits.MAX_SWING);
        return edit(gesture, s -> withFields(s, s.title(), s.tempo(), s.beatsPerBar(), w));
    }

    public EditResult setBeatsPerBar(int beats, String gesture) {
        // Clamped before the edit, so the same value drives both the stored beats and the refit
        // step count.
        int b = clamp(beats, SongLimits.MIN_BEATS_PER_BAR, SongLimits.MAX_BEATS_PER_BAR);
        int steps = SongLimits.stepsPerBar(b);
        // Every pattern of every track is refit to the new bar: notes starting at or past the new
        // length are dropped, overhanging ones clipped. Because a continuing gesture recomputes
        // from its base, dragging 4 to 3 and back to 4 restores the clipped notes.
        return edit(gesture, s -> {
            List<Track> tracks = new ArrayList<>(s.tracks().size());
            for (Track t : s.tracks()) {
                List<Pattern> patterns = new ArrayList<>(t.patterns().size());
                for (Pattern p : t.patterns()) {
                    patterns.add(new Pattern(PatternEdits.fitToBar(p.notes(), steps)));
                }
                tracks.add(new Track(t.kind(), t.instrument(), t.volume(), patterns, t.sequence()));
            }
            return new Song(s.title(), s.author(), s.tempo(), b, s.swing(), s.bars(), tracks);
        });
    }

    public EditResult setBars(int bars, String gesture) {
        int n = clamp(bars, SongLimits.MIN_BARS, SongLimits.MAX_BARS);
        return edit(gesture, s -> {
            List<Track> tracks = new ArrayList<>(s.tracks().size());
            for (Track t : s.tracks()) {
                // Sequences are cut or padded with 0 to the new bar count; the pattern pool is
                // kept, so patterns used only by removed bars stay in it.
                List<Integer> sequence = new ArrayList<>(t.sequence().subList(0, Math.min(n, t.sequence().size())));
                while (sequence.size() < n) {
                    sequence.add(0);
                }
                tracks.add(new Track(t.kind(), t.instrument(), t.volume(), t.patterns(), sequence));
            }
            return new Song(s.title(), s.author(), s.tempo(), s.beatsPerBar(), s.swing(), n, tracks);
        });
    }

    public EditResult setAuthor(String author) {
        String clean = SongText.clean(author == null ? "" : author, SongLimits.MAX_AUTHOR_CODE_POINTS);
        // A null key gives every author edit its own undo step, unlike setTitle.
        return edit(null, s -> new Song(s.title(), clean, s.tempo(), s.beatsPerBar(), s.swing(), s.bars(), s.tracks()));
    }

    // ---- tracks --------------------------------------------------------------------------------

    public EditResult addTrack(TrackKind kind) {
        // Checked against the current song before the edit runs.
        if (trackCount() >= SongLimits.MAX_TRACKS) {
            return EditResult.TRACKS_FULL;
        }
        return edit(null, s -> {
            List<Track> tracks = new ArrayList<>(s.tracks());
            tracks.add(emptyTrack(kind, s.bars()));
            return withTracks(s, tracks);
        });
    }

    public EditResult removeTrack(int track) {
        if (!inRange(track, trackCount())) {
            return EditResult.OUT_OF_RANGE;
        }
        if (trackCount() <= SongLimits.MIN_TRACKS) {
            return EditResult.LAST_TRACK;
        }
        return edit(null, s -> {
            List<Track> tracks = new ArrayList<>(s.tracks());
            tracks.remove(track);
            return withTracks(s, tracks);
        });
    }

    public EditResult moveTrack(int from, int to) {
        if (!inRange(from, trackCount()) || !inRange(to, trackCount())) {
            return EditResult.OUT_OF_RANGE;
        }
        return edit(null, s -> {
            List<Track> tracks = new ArrayList<>(s.tracks());
            // The target index applies to the list after removal: moving 0 to 2 in [A, B, C] gives
            // [B, C] and then [B, C, A].
            tracks.add(to, tracks.remove(from));
            return withTracks(s, tracks);
        });
    }

    /**
     * Switch a track's kind: its patterns are cleared and the instrument resets to the kind's
     * default; the volume is kept.
     */
    public EditResult setKind(int track, TrackKind kind) {
        if (!inRange(track, trackCount())) {
            return EditResult.OUT_OF_RANGE;
        }
        // Returning here skips edit(), so an open gesture is not closed.
        if (track(track).kind() == kind) {
            return EditResult.UNCHANGED;
        }
        return edit(null, s -> {
            Track empty = emptyTrack(kind, s.bars());
            Track old = s.tracks().get(track);
            // emptyTrack supplies the kind's default instrument and an all-zero sequence for the
            // current bar count; old patterns are dropped.
            return withTrack(s, track, new Track(kind, empty.instrument(), old.volume(), List.of(), empty.sequence()));
        });
    }

    public EditResult setInstrument(int track, String instrument) {
        if (!inRange(track, trackCount())) {
            return EditResult.OUT_OF_RANGE;
        }
        return edit(null, s -> {
            Track t = s.tracks().get(track);
            // The instrument string is stored as given, with no check against InstrumentChoices.
            return withTrack(s, track, new Track(t.kind(), instrument, t.volume(), t.patterns(), t.sequence()));
        });
    }

    public EditResult setVolume(int track, int volume, String gesture) {
        if (!inRange(track, trackCount())) {
            return EditResult.OUT_OF_RANGE;
        }
        int v = clamp(volume, 0, SongLimits.MAX_VOLUME);
        return edit(gesture, s -> {
            Track t = s.tracks().get(track);
            return withTrack(s, track, new Track(t.kind(), t.instrument(), v, t.patterns(), t.sequence()));
        });
    }

    // ---- patterns ------------------------------------------------------------------------------

    public EditResult setPattern(int track, int bar, int number) {
        if (!inRange(track, trackCount()) || !inRange(bar, song.bars())) {
            return EditResult.OUT_OF_RANGE;
        }
        // Number 0 clears the bar; the largest allowed number equals the pool size because numbers
        // are 1-based.
        if (number < 0 || number > patternCount(track)) {
            return EditResult.OUT_OF_RANGE;
        }
        return edit(null, s -> withSequence(s, track, bar, number));
    }

    /** Append an empty pattern to the pool and play it at {@code bar}. */
    public EditResult newPattern(int track, int bar) {
        return addPattern(track, bar, List.of());
    }

    /** Append a copy of the pattern playing at {@code bar} and play the copy there. */
    public EditResult duplicatePattern(int track, int bar) {
        if (!inRange(track, trackCount()) || !inRange(bar, song.bars())) {
            return EditResult.OUT_OF_RANGE;
        }
        // A bar with no pattern yields an empty note list, so duplicating it appends an empty
        // pattern.
        return addPattern(track, bar, notes(track, bar));
    }

    /**
     * Paste a copied clip into {@code track} at {@code bar}. Reuses identical patterns in the
     * destination pool instead of appending duplicates. If the pool would overflow, nothing is
     * pasted.
     */
    public EditResult paste(int track, int bar, Clip clip) {
        if (!inRange(track, trackCount()) || !inRange(bar, song.bars())) {
            return EditResult.OUT_OF_RANGE;
        }
        if (clip.kind() != track(track).kind()) {
            return EditResult.WRONG_KIND;
        }
        int steps = stepsPerBar();
        return edit(null, s -> {
            Track t = s.tracks().get(track);
            List<Pattern> patterns = new ArrayList<>(t.patterns());
            List<Integer> sequence = new ArrayList<>(t.sequence());
            // Writes sequence slots bar + i for i below the count returned by
            // clip.barsFitting(bar, bars).
            int count = clip.barsFitting(bar, s.bars());
            for (int i = 0; i < count; i++) {
                // Clip notes are fit to the destination bar length, so notes past its end are
                // dropped or clipped.
                List<Note> notes = PatternEdits.fitToBar(clip.bars().get(i), steps);
                int number = 0;
                // An empty clip bar sets the destination bar to 0 instead of adding an empty
                // pattern.
                if (!notes.isEmpty()) {
                    // Reuses the first pool pattern with an equal note list, including ones
                    // appended earlier in this paste: clip bars [X, X] into an empty pool add
                    // pattern 1 once and play it twice.
                    for (int p = 0; p < patterns.size() && number == 0; p++) {
                        if (patterns.get(p).notes().equals(notes)) {
                            number = p + 1;
                        }
                    }
                    if (number == 0) {
                        // Throwing aborts the whole operator, so the working copies are discarded
                        // and nothing of the paste is kept.
                        if (patterns.size() >= 128) {
                            throw new PatternEdits.Refused(EditResult.PATTERNS_FULL);
                        }
                        patterns.add(new Pattern(notes));
                        number = patterns.size();
                    }
                }
                sequence.set(bar + i, number);
            }
            return withTrack(s, track, new Track(t.kind(), t.instrument(), t.volume(), patterns, sequence));
        });
    }

    private EditResult addPattern(int track, int bar, List<Note> notes) {
        if (!inRange(track, trackCount()) || !inRange(bar, song.bars())) {
            return EditResult.OUT_OF_RANGE;
        }
        // Checked against the current song; the pool holds at most 128 patterns.
        if (patternCount(track) >= 128) {
            return EditResult.PATTERNS_FULL;
        }
        return edit(null, s -> {
            Track t = s.tracks().get(track);
            List<Pattern> patterns = new ArrayList<>(t.patterns());
            patterns.add(new Pattern(notes));
            List<Integer> sequence = new ArrayList<>(t.sequence());
            // The appended pattern's 1-based number equals the new pool size.
            sequence.set(bar, patterns.size());
            return withTrack(s, track, new Track(t.kind(), t.instrument(), t.volume(), patterns, sequence));
        });
    }

    // ---- notes ---------------------------------------------------------------------------------

    /**
     * Tap one step at {@code pitch}: an empty step gets a new note (carving whatever it meets),
     * a note already sounding the pitch loses that voice, any other note gains it. A bar without
     * a pattern gets a new one when a note is drawn.
     */
    public EditResult toggle(int track, int bar, int step, int pitch, int length, int velocity, String gesture) {
        // The note is looked up in the gesture base when continuing, matching the state the
        // operator will run on; out-of-bounds input falls through to drawNote, which returns
        // OUT_OF_RANGE.
        Note at = inBounds(track, bar, step, pitch) ? noteAtIn(baseFor(gesture), track, bar, step) : null;
        if (at == null) {
            return drawNote(track, bar, step, pitch, length, velocity, gesture);
        }
        // Passing length 0 adds the voice without resizing.
        return at.pitches().contains(pitch)
                ? removePitch(track, bar, step, pitch, gesture)
                : addPitch(track, bar, step, pitch, 0, gesture);
    }

    /** Lay one note at ({@code start}, {@code pitch}), carving overlaps. */
    public EditResult drawNote(int track, int bar, int start, int pitch, int length, int velocity, String gesture) {
        if (!inBounds(track, bar, start, pitch)) {
            return EditResult.OUT_OF_RANGE;
        }
        // The length is kept inside the bar: start 14, length 4 in a 16-step bar gives 2.
        int len = clamp(length, 1, stepsPerBar() - start);
        int vel = clamp(velocity, SongLimits.MIN_VELOCITY, SongLimits.MAX_VELOCITY);
        Note note = new Note(start, len, vel, List.of(pitch));
        // Passing true lets a bar with no pattern get a new empty pattern before placement.
        return editNotes(track, bar, gesture, true, notes -> PatternEdits.place(notes, note));
    }

    /**
     * Add {@code pitch} as an extra voice to the note under {@code step}, resizing it when
     * {@code length} is positive; an empty step is a no-op and creates no pattern.
     */
    public EditResult addPitch(int track, int bar, int step, int pitch, int length, String gesture) {
        if (!inBounds(track, bar, step, pitch)) {
            return EditResult.OUT_OF_RANGE;
        }
        int steps = stepsPerBar();
        return editNotes(track, bar, gesture, false, notes -> {
            Note at = PatternEdits.covering(notes, step);
            if (at == null) {
                return notes;
            }
            List<Note> out = PatternEdits.addPitch(notes, at, pitch);
            if (length <= 0) {
                return out;
            }
            // PatternEdits.addPitch replaces the note object, so it is found again by step in the
            // new list before resizing.
            return PatternEdits.setLength(out, PatternEdits.covering(out, step), length, steps);
        });
    }

    public EditResult removePitch(int track, int bar, int step, int pitch, String gesture) {
        if (!inBounds(track, bar, step, pitch)) {
            return EditResult.OUT_OF_RANGE;
        }
        return editNotes(track, bar, gesture, false, notes -> {
            Note at = PatternEdits.covering(notes, step);
            return at == null ? notes : PatternEdits.removePitch(notes, at, pitch);
        });
    }

    public EditResult setLength(int track, int bar, int start, int length, String gesture) {
        if (!inBounds(track, bar, start, null)) {
            return EditResult.OUT_OF_RANGE;
        }
        int steps = stepsPerBar();
        return editNotes(track, bar, gesture, false, notes -> {
            // Matches only a note starting exactly at start; a step inside a longer note finds
            // nothing and the edit is a no-op.
            Note at = startingAt(notes, start);
            return at == null ? notes : PatternEdits.setLength(notes, at, length, steps);
        });
    }

    public EditResult setVelocity(int track, int bar, int start, int velocity, String gesture) {
        if (!inBounds(track, bar, start, null)) {
            return EditResult.OUT_OF_RANGE;
        }
        return editNotes(track, bar, gesture, false, notes -> {
            Note at = startingAt(notes, start);
            return at == null ? notes : PatternEdits.setVelocity(notes, at, velocity);
        });
    }

    /**
     * Shared path for note edits: copies the pool and sequence, optionally creates a pattern for
     * an empty bar, applies op to that pattern's notes and rebuilds the track.
     */
    private EditResult editNotes(int track, int bar, String gesture, boolean create, UnaryOperator<List<Note>> op) {
        return edit(gesture, s -> {
            Track t = s.tracks().get(track);
            int number = t.sequence().get(bar);
            List<Pattern> patterns = new ArrayList<>(t.patterns());
            List<Integer> sequence = new ArrayList<>(t.sequence());
            if (number == 0) {
                // Without create, a bar with no pattern leaves the state as it is.
                if (!create) {
                    return s;
                }
                if (patterns.size() >= 128) {
                    throw new PatternEdits.Refused(EditResult.PATTERNS_FULL);
                }
                patterns.add(new Pattern(List.of()));
                number = patterns.size();
                sequence.set(bar, number);
            }
            List<Note> before = patterns.get(number - 1).notes();
            List<Note> after = op.apply(before);
            // PatternEdits returns its input list when nothing changes, so the same reference
            // means a no-op; the working copies, including any pattern created above, are
            // discarded.
            if (after == before) {
                return s;
            }
            // The pattern is replaced in the pool, so every bar playing this number hears the
            // edit.
            patterns.set(number - 1, new Pattern(after));
            return withTrack(s, track, new Track(t.kind(), t.instrument(), t.volume(), patterns, sequence));
        });
    }

    /** The open gesture's base when continuing that gesture, else the current song. */
    private Song baseFor(String gesture) {
        // Mirrors the base selection in edit(), so lookups before an edit see the same state as
        // its operator.
        return gesture != null && gesture.equals(this.gesture) ? gestureBase : song;
    }

    private static Note noteAtIn(Song s, int track, int bar, int step) {
        Pattern p = s.tracks().get(track).patternAt(bar);
        return p == null ? null : PatternEdits.covering(p.notes(), step);
    }

    /**
     * Returns the first note in list order whose start equals the step, or null.
     */
    private static Note startingAt(List<Note> notes, int start) {
        for (Note n : notes) {
            if (n.start() == start) {
                return n;
            }
        }
        return null;
    }

    private boolean inBounds(int track, int bar, int step, Integer pitch) {
        // Bounds are checked against the current song, not a gesture base.
        if (!inRange(track, trackCount()) || !inRange(bar, song.bars()) || !inRange(step, stepsPerBar())) {
            return false;
        }
        // A null pitch skips the pitch check for edits that only address a step.
        return pitch == null || pitchInRange(track(track).kind(), pitch);
    }

    public static boolean pitchInRange(TrackKind kind, int pitch) {
        // Drum pitches are slot indices from 0 to DRUM_SLOTS - 1; other kinds use the inclusive
        // MIN_PITCH..MAX_PITCH range.
        return kind == TrackKind.DRUM
                ? pitch >= 0 && pitch < SongLimits.DRUM_SLOTS
                : pitch >= SongLimits.MIN_PITCH && pitch <= SongLimits.MAX_PITCH;
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static Track emptyTrack(TrackKind kind, int bars) {
        // First instrument choice for the kind, volume 80, no patterns, and every bar set to 0.
        return new Track(kind, InstrumentChoices.forKind(kind).getFirst(), 80, List.of(),
                Collections.nCopies(bars, 0));
    }

    private static Song withFields(Song s, String title, int tempo, int beatsPerBar, int swing) {
        return new Song(title, s.author(), tempo, beatsPerBar, swing, s.bars(), s.tracks());
    }

    private static Song withTracks(Song s, List<Track> tracks) {
        return new Song(s.title(), s.author(), s.tempo(), s.beatsPerBar(), s.swing(), s.bars(), tracks);
    }

    private static Song withTrack(Song s, int index, Track track) {
        List<Track> tracks = new ArrayList<>(s.tracks());
        tracks.set(index, track);
        return withTracks(s, tracks);
    }

    private static Song withSequence(Song s, int track, int bar, int number) {
        Track t = s.tracks().get(track);
        List<Integer> sequence = new ArrayList<>(t.sequence());
        sequence.set(bar, number);
        return withTrack(s, track, new Track(t.kind(), t.instrument(), t.volume(), t.patterns(), sequence));
    }

    private static boolean inRange(int i, int size) {
        return i >= 0 && i < size;
    }

    /**
     * When min exceeds max the result is min; drawNote's max is always at least 1 because start <
     * stepsPerBar.
     */
    static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
