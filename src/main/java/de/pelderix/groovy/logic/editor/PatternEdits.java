package de.pelderix.groovy.logic.editor;

import de.pelderix.groovy.logic.song.Note;
import de.pelderix.groovy.logic.song.SongLimits;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Pure transformations on one pattern's note list, used by {@link SongDraft}'s note edits. Edits
 * that cannot be made are signalled by throwing {@link Refused}.
 */
final class PatternEdits {
    private PatternEdits() {}

    /**
     * Signals an edit that cannot be made. SongDraft.edit catches it and returns its result, so
     * the song and the undo history stay untouched.
     */
    @SuppressWarnings("serial")
    static final class Refused extends RuntimeException {
        final EditResult result;

        Refused(EditResult result) {
            // No cause, no suppression and no stack trace: this is a control-flow signal, so it
            // skips the cost of capturing a trace.
            super(result.name(), null, false, false);
            this.result = result;
        }
    }

    /**
     * Intervals are half-open. A note at 4 with length 2 covers steps 4 and 5 but not 6. Returns
     * the first match, or null on an empty step.
     */
    static Note covering(List<Note> notes, int step) {
        for (Note n : notes) {
            if (n.start() <= step && step < n.end()) {
                return n;
            }
        }
        return null;
    }

    /**
     * Every note overlapping [start, end) loses that region: fully-covered notes disappear, notes
     * straddling the region split into remainders, notes touching just one side are clipped.
     * {@code skip} is exempt (callers resizing that note handle it themselves).
     */
    static List<Note> truncate(List<Note> notes, int start, int end, Note skip) {
        // One extra slot, because a note straddling the region becomes two notes.
        List<Note> out = new ArrayList<>(notes.size() + 1);
        for (Note n : notes) {
            // A note that only touches the region (its end equals start, or its start equals end)
            // does not overlap it and is kept as is.
            if (n.equals(skip) || n.end() <= start || n.start() >= end) {
                out.add(n);
            } else if (n.start() < start && n.end() > end) {
                // Example: a note at 2 of length 8 with region [4, 6) gives a note at 2 of length
                // 2 and a note at 6 of length 4.
                out.add(new Note(n.start(), start - n.start(), n.velocity(), n.pitches()));
                out.add(new Note(end, n.end() - end, n.velocity(), n.pitches()));
            } else if (n.start() < start) {
                out.add(new Note(n.start(), start - n.start(), n.velocity(), n.pitches()));
            } else if (n.end() > end) {
                out.add(new Note(end, n.end() - end, n.velocity(), n.pitches()));
            }
        }
        return out;
    }

    /** Lay {@code note} down, truncating whatever it overlaps into remainders. */
    static List<Note> place(List<Note> notes, Note note) {
        // The new note is added after truncating, so it is never carved itself.
        List<Note> out = truncate(notes, note.start(), note.end(), null);
        out.add(note);
        return sorted(out);
    }

    /** Add {@code pitch} as an extra voice; a no-op if the note already sounds it. */
    static List<Note> addPitch(List<Note> notes, Note target, int pitch) {
        // Returning the same list instance lets SongDraft.editNotes detect the no-op by identity.
        if (target.pitches().contains(pitch)) {
            return notes;
        }
        // A chord holds at most four voices.
        if (target.pitches().size() >= SongLimits.MAX_PITCHES_PER_NOTE) {
            throw new Refused(EditResult.CHORD_FULL);
        }
        List<Integer> pitches = new ArrayList<>(target.pitches());
        pitches.add(pitch);
        // Voices stay in ascending order, so equal chords compare equal whatever order the voices
        // were added in.
        pitches.sort(null);
        return replace(notes, target, new Note(target.start(), target.length(), target.velocity(), pitches));
    }

    /** Drop one voice from a chord; the last voice drops the whole note. */
    static List<Note> removePitch(List<Note> notes, Note target, int pitch) {
        if (!target.pitches().contains(pitch)) {
            return notes;
        }
        if (target.pitches().size() == 1) {
            return replace(notes, target, null);
        }
        List<Integer> pitches = new ArrayList<>(target.pitches());
        // The cast selects remove(Object), which removes the pitch value rather than the element
        // at that index.
        pitches.remove((Integer) pitch);
        return replace(notes, target, new Note(target.start(), target.length(), target.velocity(), pitches));
    }

    /** Resize to {@code length} steps (≥1), clamped to the bar; growth carves whatever it meets. */
    static List<Note> setLength(List<Note> notes, Note target, int length, int stepsPerBar) {
        // Example: with 16 steps per bar, start 12 and length 8, the length is clamped to 4. It
        // never drops below 1.
        int clamped = Math.max(1, Math.min(length, stepsPerBar - target.start()));
        if (clamped == target.length()) {
            return notes;
        }
        Note resized = new Note(target.start(), clamped, target.velocity(), target.pitches());
        // The target is skipped so it survives to be matched by replace. When shrinking, the
        // region lies inside the target.
        List<Note> out = truncate(notes, target.start(), resized.end(), target);
        return replace(out, target, resized);
    }

    /** Velocity, clamped to 1..100. */
    static List<Note> setVelocity(List<Note> notes, Note target, int velocity) {
        int v = Math.max(SongLimits.MIN_VELOCITY, Math.min(SongLimits.MAX_VELOCITY, velocity));
        if (v == target.velocity()) {
            return notes;
        }
        return replace(notes, target, new Note(target.start(), target.length(), v, target.pitches()));
    }

    /**
     * Keep notes inside a (shorter) bar: notes starting at or beyond the new end are dropped, notes
     * hanging over the end are clipped.
     */
    static List<Note> fitToBar(List<Note> notes, int stepsPerBar) {
        // Example: with 12 steps per bar, a note at 10 of length 4 becomes length 2, and a note at
        // 12 is dropped.
        List<Note> out = new ArrayList<>(notes.size());
        for (Note n : notes) {
            if (n.start() >= stepsPerBar) {
                continue;
            }
            out.add(n.end() <= stepsPerBar ? n : new Note(n.start(), stepsPerBar - n.start(), n.velocity(),
                    n.pitches()));
        }
        return out;
    }

    /**
     * Matches by equals, so every note equal to target is replaced. A null with removes it. May
     * throw BAR_FULL through sorted.
     */
    private static List<Note> replace(List<Note> notes, Note target, Note with) {
        List<Note> out = new ArrayList<>(notes.size());
        for (Note n : notes) {
            if (n.equals(target)) {
                if (with != null) {
                    out.add(with);
                }
            } else {
                out.add(n);
            }
        }
        return sorted(out);
    }

    /**
     * List.sort is stable, so notes with the same start keep their relative order.
     */
    static final Comparator<Note> BY_START = Comparator.comparingInt(Note::start);

    private static List<Note> sorted(List<Note> notes) {
        notes.sort(BY_START);
        // A pattern holds at most 64 notes. This is checked after every place or replace.
        if (notes.size() > SongLimits.MAX_NOTES_PER_PATTERN) {
            throw new Refused(EditResult.BAR_FULL);
        }
        return notes;
    }
}
