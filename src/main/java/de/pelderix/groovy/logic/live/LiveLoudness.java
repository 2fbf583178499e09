/*
 * Keeps a list of struck notes, each with a voice, start time, strike strength and end time, and
 * sums their decayed strengths through Timeline into a level. noteOn closes the voice's held note,
 * drops notes that are too old and appends the new one. noteOff only closes notes. levelAt only
 * reads. Old notes are pruned only in noteOn, measured from that note's time.
 */
package de.pelderix.groovy.logic.live;

import de.pelderix.groovy.logic.song.Timeline;

import java.util.ArrayList;
import java.util.List;

/**
 * The live counterpart of {@link Timeline#loudnessAt}: notes come in one at a time, each striking
 * at velocity / 100 and decaying as a song's notes do, held until its note-off.
 */
public final class LiveLoudness {

    private static final class Struck {
        final long voice;
        final double start;
        final double strike;
        /**
         * Infinity marks a note still held.
         */
        double end = Double.POSITIVE_INFINITY;

        Struck(long voice, double start, double strike) {
            this.voice = voice;
            this.start = start;
            this.strike = strike;
        }
    }

    private final List<Struck> notes = new ArrayList<>();

    /** A re-press of a held voice ends the held note at this time. */
    public void noteOn(long voice, double seconds, int velocity) {
        noteOff(voice, seconds);
        // Twice the lookback, so levels asked for a little before the newest note stay exact.
        notes.removeIf(n -> n.start < seconds - 2 * Timeline.LOUDNESS_LOOKBACK_SECONDS);
        // Velocity 100 strikes at 1.0 and velocity 50 at 0.5.
        notes.add(new Struck(voice, seconds, velocity / 100.0));
    }

    /** Ends the voice's held note; a voice that holds none is ignored. */
    public void noteOff(long voice, double seconds) {
        for (Struck n : notes)
            if (n.voice == voice && n.end == Double.POSITIVE_INFINITY)
                n.end = Math.max(seconds, n.start);
    }

    /** 0..15, from the notes struck within the lookback up to {@code seconds}. */
    public int levelAt(double seconds) {
        double sum = 0;
        for (Struck n : notes)
            if (n.start <= seconds && n.start >= seconds - Timeline.LOUDNESS_LOOKBACK_SECONDS)
                sum += Timeline.strikeAt(n.strike, n.start, n.end, seconds);
        return Timeline.loudness(sum);
    }
}
