package de.pelderix.groovy.logic.song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A song laid out in seconds: every start and end of every note, with odd steps delayed by swing.
 */
public final class Timeline {

    /**
     * Declaration order matters: the event comparator sorts by ordinal, so OFF must stay before
     * ON.
     */
    public enum Kind { OFF, ON }

    /**
     * One edge of one note. {@code step} is the song-relative global step.
     */
    public record Event(double seconds, Kind kind, int track, int bar, Note note, long step) {

        public List<Integer> pitches() { return note.pitches(); }
        public int velocity() { return note.velocity(); }
        public boolean isOn() { return kind == Kind.ON; }
    }

    private final Song song;
    private final double stepSeconds;

    /** Sorted by time; at equal times ON after OFF (see the comparator). */
    private final List<Event> events;

    /** The seconds of each event in {@link #events}, for binary search. */
    private final double[] eventSeconds;
    /** One entry per ON, in the order of {@link #events}, so sorted by start. */
    private final double[] noteStart;
    private final double[] noteEnd;
    /** {@code chordSize * velocity * volume}, velocity and volume as fractions of 100. */
    private final double[] noteStrike;

    public Timeline(Song song) {
        this.song = song;
        this.stepSeconds = stepSeconds(song.tempo());
        int stepsPerBar = song.stepsPerBar();

        List<Event> list = new ArrayList<>();
        for (int t = 0; t < song.tracks().size(); t++) {
            Track track = song.tracks().get(t);

            // Also bounded by the sequence length, so a short sequence cannot index past its end.
            for (int bar = 0; bar < song.bars() && bar < track.sequence().size(); bar++) {
                Pattern pattern = track.patternAt(bar);
                if (pattern == null)
                    continue;
                for (Note n : pattern.notes()) {
                    // Long arithmetic, so the global step cannot overflow int.
                    long on = (long) bar * stepsPerBar + n.start();
                    long off = on + n.length();
                    list.add(new Event(timeOfStep(on), Kind.ON, t, bar, n, on));
                    list.add(new Event(timeOfStep(off), Kind.OFF, t, bar, n, off));
                }
            }
        }

        // At a shared instant the OFFs come before the ONs, so a note that ends exactly where the
        // next begins is released first.
        list.sort(Comparator
            .comparingDouble(Event::seconds)
            .thenComparing(Event::kind)         // OFF < ON
            .thenComparingInt(Event::track)
            .thenComparingLong(e -> e.kind() == Kind.ON ? e.step() : e.step() - e.note().length()));
        // The last tie-break keys both edges by the note's start step, so ties within one track
        // resolve the same way every time.
        this.events = Collections.unmodifiableList(list);

        this.eventSeconds = new double[list.size()];
        for (int i = 0; i < list.size(); i++)
            eventSeconds[i] = list.get(i).seconds();

        // Every note added exactly one ON and one OFF, so half the events are notes.
        int notes = list.size() / 2;
        this.noteStart = new double[notes];
        this.noteEnd = new double[notes];
        this.noteStrike = new double[notes];
        int n = 0;
        // ONs are visited in sorted event order, which keeps noteStart ascending for the binary
        // searches in loudnessAt.
        for (Event e : list) {
            if (!e.isOn())
                continue;
            Track track = song.tracks().get(e.track());
            noteStart[n] = e.seconds();
            // Same instant as the note's OFF event.
            noteEnd[n] = timeOfStep(e.step() + e.note().length());
            // E.g. a two-pitch chord at velocity 80 on a track at volume 50 gives 2 * 0.8 * 0.5 =
            // 0.8.
            noteStrike[n] = e.note().pitches().size() * (e.velocity() / 100.0)
                * (track.volume() / 100.0);
            n++;
        }
    }

    public Song song() {
        return song;
    }

    /**
     * Seconds per step at {@code tempo}, four steps to a beat.
     */
    public static double stepSeconds(int tempo) {
        // E.g. tempo 120 gives 60 / 120 / 4 = 0.125 seconds a step.
        return 60.0 / tempo / SongLimits.STEPS_PER_BEAT;
    }

    public double stepSeconds() {
        return stepSeconds;
    }

    /**
     * The instant a grid step opens, from song start. Odd steps are late by {@link Song#swing()}.
     */
    public double timeOfStep(long globalStep) {
        double t = globalStep * stepSeconds;
        // E.g. swing 50 at tempo 120 puts step 1 at 0.125 + 0.0625 = 0.1875 seconds.
        if ((globalStep & 1L) != 0L)
            t += song.swing() / 100.0 * stepSeconds;
        return t;
    }

    /**
     * The sample at which a grid step opens, rounded up.
     */
    public long sampleOfStep(long globalStep, int sampleRate) {
        // Hundredths of a step, swing included; seconds = hundredths * 15 / (100 * tempo), kept
        // in integers.
        long hundredths = 100L * globalStep
            + ((globalStep & 1L) != 0L ? song.swing() : 0);
        // E.g. step 1, swing 50, tempo 120 at 48000 Hz: 150 * 15 * 48000 = 108,000,000 over 12,000
        // gives sample 9000, matching 0.1875 seconds.
        long num = hundredths * 15L * sampleRate;
        long den = 100L * song.tempo();
        // Adding den - 1 before dividing rounds up for a non-negative numerator.
        return Math.floorDiv(num + den - 1, den);
    }

    public double noteStartSeconds(int bar, Note note) {
        return timeOfStep((long) bar * song.stepsPerBar() + note.start());
    }

    public double noteEndSeconds(int bar, Note note) {
        return timeOfStep((long) bar * song.stepsPerBar() + note.end());
    }

    public double durationSeconds() {
        return song.totalSteps() * stepSeconds;
    }

    /**
     * Seconds since {@code startTick}, at 20 ticks a second, including the partial tick.
     */
    public static double songSeconds(long gameTime, long startTick, float partialTick) {
        // 0.05 seconds is one tick, e.g. 30 ticks plus 0.5 is 1.525 seconds.
        return ((gameTime - startTick) + (double) partialTick) * 0.05;
    }

    /** Every event of the song, already sorted by time. */
    public List<Event> events() {
        return events;
    }

    /**
     * Every event with {@code fromSeconds <= seconds < toSeconds}, in order, found by binary
     * search.
     */
    public List<Event> eventsBetween(double fromSeconds, double toSeconds) {
        // Also empty when either bound is NaN; the range is half-open, so an event at toSeconds
        // comes in the next call.
        if (!(toSeconds > fromSeconds))
            return List.of();
        // A view of the unmodifiable event list, not a copy.
        return events.subList(lowerBound(eventSeconds, fromSeconds), lowerBound(eventSeconds, toSeconds));
    }

    /**
     * The song's recent loudness, 0..15.
     */
    public int loudnessAt(double seconds) {
        // Only notes that have struck (start <= seconds) and started within the lookback
        // contribute; notes sort by start, so they are a contiguous range.
        int hi = upperBound(noteStart, seconds);
        // Notes that started more than the lookback ago are dropped entirely, even if still held.
        int lo = lowerBound(noteStart, seconds - LOUDNESS_LOOKBACK_SECONDS);
        double sum = 0;
        for (int i = lo; i < hi; i++)
            sum += strikeAt(noteStrike[i], noteStart[i], noteEnd[i], seconds);
        return loudness(sum);
    }

    // Half-lives of a note's strike while held and after its end, and how far back loudness looks.
    public static final double HOLD_HALF_LIFE_SECONDS = 0.3;
    public static final double RELEASE_HALF_LIFE_SECONDS = 0.075;
    public static final double LOUDNESS_LOOKBACK_SECONDS = 3.0;

    /** What one note is contributing at {@code seconds}. */
    public static double strikeAt(double strike, double start, double end, double seconds) {
        // Decay while held stops at the note's end, e.g. strike 1 held 0.3 seconds gives 0.5.
        double elapsed = Math.min(seconds, end) - start;
        double level = strike * Math.pow(0.5, elapsed / HOLD_HALF_LIFE_SECONDS);
        if (seconds > end)
            level *= Math.pow(0.5, (seconds - end) / RELEASE_HALF_LIFE_SECONDS);
        return level;
    }

    public static int loudness(double sum) {
        // Saturates toward 15: a sum of 0 gives 0, a sum of 1 gives 15 * 0.632, rounded to 9.
        return (int) Math.round(15.0 * (1.0 - Math.exp(-sum)));
    }

    /**
     * First index whose value is at least key, or the length if none.
     */
    private static int lowerBound(double[] a, double key) {
        int lo = 0;
        int hi = a.length;
        while (lo < hi) {
            // Unsigned shift keeps the midpoint correct even if lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            if (a[mid] < key) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /**
     * First index whose value is greater than key, or the length if none.
     */
    private static int upperBound(double[] a, double key) {
        int lo = 0;
        int hi = a.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (a[mid] <= key) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }
}
