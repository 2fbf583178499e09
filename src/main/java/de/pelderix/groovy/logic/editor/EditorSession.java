package de.pelderix.groovy.logic.editor;

import de.pelderix.groovy.logic.song.Note;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongLimits;
import de.pelderix.groovy.logic.song.Timeline;
import de.pelderix.groovy.logic.song.TrackKind;

/**
 * What the editor remembers while it is open: the draft, the cursor and selection, the pitch view, the
 * note settings and a pending song load from the server. Holds no widgets.
 */
public final class EditorSession {
    /** How long to wait for the server to send a requested song. */
    public static final long LOAD_TIMEOUT_MILLIS = 5_000L;

    /** The top row's pitch in a fresh pitch view. */
    public static final int DEFAULT_TOP_PITCH = 72;

    private SongDraft draft = SongDraft.blank();
    private int track;
    private int bar;
    /** The selection's other end. Equal to {@link #bar} on one bar. */
    private int anchorBar;
    private int barScroll;
    private int topPitch = DEFAULT_TOP_PITCH;
    private int pitchLength = 2;
    private int drumLength = 1;
    private int velocity = 80;

    /** Null while idle, the requested id while waiting for the server to answer. */
    private String loadingId;
    private long loadingSince;
    /** The id of the tape the draft was last loaded from, or null. */
    private String loadedTapeId;
    /** The demo last shown, -1 before the first. */
    private int demo = -1;

    public SongDraft draft() {
        return draft;
    }

    public int track() {
        return track;
    }

    public int bar() {
        return bar;
    }

    public int barScroll() {
        return barScroll;
    }

    public int topPitch() {
        return topPitch;
    }

    public int velocity() {
        return velocity;
    }

    public TrackKind kind() {
        return draft.track(track).kind();
    }

    /** Pulls the cursor, selection and scroll back inside the draft after it changed. */
    public void clamp() {
        track = SongDraft.clamp(track, 0, draft.trackCount() - 1);
        bar = SongDraft.clamp(bar, 0, draft.song().bars() - 1);
        anchorBar = SongDraft.clamp(anchorBar, 0, draft.song().bars() - 1);
        // The scroll is held only to the last bar here; scrollBars holds it to the last full page.
        barScroll = SongDraft.clamp(barScroll, 0, Math.max(0, draft.song().bars() - 1));
    }

    public void selectTrack(int track) {
        this.track = track;
        clamp();
    }

    public void selectBar(int bar, int visibleBars) {
        extendSelection(bar, visibleBars);
        // The anchor is taken from the cursor after clamping, so it is always inside the song.
        anchorBar = this.bar;
    }

    /** Moves the cursor bar but keeps the anchor, scrolling the cursor into view. */
    public void extendSelection(int bar, int visibleBars) {
        this.bar = bar;
        clamp();
        if (this.bar < barScroll) barScroll = this.bar;
        // With 20 visible bars and the cursor on bar 25, the scroll becomes 6, showing bars 6 to
        // 25.
        if (this.bar >= barScroll + visibleBars) barScroll = this.bar - visibleBars + 1;
        clamp();
    }

    public int selectionStart() {
        return Math.min(anchorBar, bar);
    }

    public int selectionEnd() {
        return Math.max(anchorBar, bar);
    }

    public int selectionSize() {
        return selectionEnd() - selectionStart() + 1;
    }

    public boolean selected(int bar) {
        return bar >= selectionStart() && bar <= selectionEnd();
    }

    public void scrollBars(int delta, int visibleBars) {
        // The outer max keeps the scroll at 0 when the whole song fits in the strip.
        barScroll = SongDraft.clamp(barScroll + delta, 0, Math.max(0, draft.song().bars() - visibleBars));
    }

    /** A drum track always shows twelve rows; a pitch track shows {@code pitchRows} lines, the rest scroll. */
    public int rows(int pitchRows) {
        return kind() == TrackKind.DRUM ? SongLimits.DRUM_SLOTS : pitchRows;
    }

    public int pitchOfRow(int row) {
        // Drum rows run from slot 11 at the top down to slot 0. Pitch rows run down one semitone
        // per row from topPitch.
        return kind() == TrackKind.DRUM ? 11 - row : topPitch - row;
    }

    /** The row a pitch sits on, or -1 when the window is not showing it. */
    public int rowOfPitch(int pitch, int pitchRows) {
        int row = kind() == TrackKind.DRUM ? 11 - pitch : topPitch - pitch;
        return row >= 0 && row < rows(pitchRows) ? row : -1;
    }

    public void scrollPitch(int semitones, int pitchRows) {
        // The lower bound keeps the bottom row at pitch 24 or higher. With 14 rows, topPitch stays
        // at 37 or above.
        topPitch = SongDraft.clamp(topPitch + semitones, SongLimits.MIN_PITCH + pitchRows - 1, SongLimits.MAX_PITCH);
    }

    /**
     * Scrolls the pitch view so the current bar's notes are shown, roughly centred. Does nothing on a
     * drum track, on an empty bar, or when all its notes are already in view.
     */
    public void showNotes(int pitchRows) {
        if (kind() == TrackKind.DRUM) return;
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        for (Note n : draft.notes(track, bar)) {
            // Each note's first pitch is taken as its lowest and its last as its highest.
            low = Math.min(low, n.pitches().getFirst());
            high = Math.max(high, n.pitches().getLast());
        }
        if (low == Integer.MAX_VALUE) return;
        // The view shows topPitch down to topPitch - pitchRows + 1.
        if (high <= topPitch && low > topPitch - pitchRows) return;
        // Notes 60 to 64 in 14 rows give a top of 64 + 4 = 68. When the notes span more pitches
        // than there are rows, the highest note goes on top. The call below then clamps the result
        // into range.
        topPitch = high + Math.max(0, (pitchRows - (high - low + 1)) / 2);
        scrollPitch(0, pitchRows);
    }

    /** The length the next note is laid at, as last remembered for this kind of track. */
    public int defaultLength(TrackKind kind) {
        return kind == TrackKind.DRUM ? drumLength : pitchLength;
    }

    public void rememberLength(TrackKind kind, int length) {
        int l = SongDraft.clamp(length, 1, SongLimits.stepsPerBar(SongLimits.MAX_BEATS_PER_BAR));
        if (kind == TrackKind.DRUM) drumLength = l;
        else pitchLength = l;
    }

    public void setVelocity(int velocity) {
        this.velocity = SongDraft.clamp(velocity, SongLimits.MIN_VELOCITY, SongLimits.MAX_VELOCITY);
    }

    public void startLoading(String hex, long nowMillis) {
        loadingId = hex;
        loadingSince = nowMillis;
    }

    public boolean isLoading() {
        return loadingId != null;
    }

    /** Null when the draft was not loaded from a tape. */
    public String loadedTapeId() {
        return loadedTapeId;
    }

    public void setLoadedTapeId(String hex) {
        loadedTapeId = hex;
    }

    /**
     * The server answered with a song. Ignored unless it is the one being waited for, so a late reply to
     * an older request does not replace the draft.
     */
    public boolean loaded(String hex, Song song) {
        if (loadingId == null || !loadingId.equals(hex)) return false;
        loadingId = null;
        loadedTapeId = hex;
        if (draft.isPristine()) {
            draft = SongDraft.of(song);
        } else {
            draft.replace(song);
        }
        // The old cursor may point past the new song's tracks or bars.
        track = 0;
        bar = 0;
        anchorBar = 0;
        barScroll = 0;
        return true;
    }

    public boolean loadTimedOut(long nowMillis) {
        // The timeout counts from startLoading and fires at exactly 5000 ms. Clearing the id makes
        // loaded ignore a reply that arrives later.
        if (loadingId == null || nowMillis - loadingSince < LOAD_TIMEOUT_MILLIS) return false;
        loadingId = null;
        return true;
    }

    /** Replaces the draft with the given song and resets the cursor. */
    public EditResult use(Song song) {
        EditResult r = draft.replace(song);
        track = 0;
        bar = 0;
        anchorBar = 0;
        barScroll = 0;
        return r;
    }

    /** The next demo index, wrapping; -1 when there are none. */
    public int nextDemo(int count) {
        if (count <= 0) return -1;
        // Starting from -1, the first call gives 0. floorMod wraps even when count has shrunk, so
        // demo 4 with a count of 3 gives 2.
        demo = Math.floorMod(demo + 1, count);
        return demo;
    }

    /**
     * The grid step playing at the given moment, or {@code -1} before the start and past the end of the
     * song.
     *
     * <p>Odd steps are the off-beats, and the swing delays them.</p>
     *
     * @param seconds measured from when this song started
     */
    public static long stepAt(Song song, double seconds) {
        if (seconds < 0) return -1;
        double step = Timeline.stepSeconds(song.tempo());
        long k = (long) Math.floor(seconds / step);
        // An odd step starts late by swing percent of a step, and until then the previous even
        // step keeps playing. At 0.125 s per step and swing 50, step 1 begins at 0.1875 s.
        if ((k & 1) == 1 && seconds < k * step + song.swing() / 100.0 * step) k -= 1;
        return k >= song.totalSteps() ? -1 : k;
    }
}
