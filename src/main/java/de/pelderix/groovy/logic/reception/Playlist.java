package de.pelderix.groovy.logic.reception;

import java.util.Optional;

/**
 * The broadcast clock: given the loop's song durations and a
 * {@link Clock}, which song is live, when it started and when the next
 * change happens.
 */
public final class Playlist {

    /** Quiet ticks after each song: two seconds. */
    public static final int GAP_TICKS = 40;
    /** Lead of an announcement over its song: one second. */
    public static final int LEAD_TICKS = 20;
    /** Ticks per second of the game clock. */
    public static final int TICKS_PER_SECOND = 20;

    private Playlist() {
    }

    /**
     * Ticks a song lasts from stored seconds: at least one tick, so a
     * non-positive duration can never stall the station.
     */
    public static long durationTicks(double seconds) {
        // The negated test also turns NaN into one tick. Worked: 3.0 s is 60 ticks and 3.01 s is
        // 61.
        if (!(seconds > 0)) {
            return 1;
        }
        // The epsilon keeps float noise just above a whole tick from rounding up a full tick.
        return Math.max(1L, (long) Math.ceil(seconds * TICKS_PER_SECOND - 1e-9));
    }

    /**
     * The broadcast clock: {@code startTick} anchors the loop; {@code
     * pausedAt} freezes it so a resume continues exactly where the
     * broadcast stopped.
     *
     * @param startTick when the loop began
     * @param pausedAt  tick the clock stood still, or {@link #RUNNING}
     */
    public record Clock(long startTick, long pausedAt) {

        public static final long RUNNING = -1L;

        public static Clock startingAt(long tick) {
            return new Clock(tick, RUNNING);
        }

        public boolean paused() {
            // A pausedAt equal to RUNNING (−1) means running. Any other value is the tick the
            // clock froze at.
            return pausedAt != RUNNING;
        }

        /** The broadcast ticks gone by at {@code now}; frozen while paused. */
        public long elapsed(long now) {
            long at = paused() ? pausedAt : now;
            // Clamped so that a now before startTick reads as no elapsed time rather than a
            // negative one.
            return Math.max(0L, at - startTick);
        }

        public Clock pause(long now) {
            return paused() ? this : new Clock(startTick, now);
        }

        /** Continues a pause: the start shifts forward by the stood-still time. */
        public Clock resume(long now) {
            if (!paused()) {
                return this;
            }
            // Worked: started at 100, paused at 160, resumed at 200 gives a start of 140. Elapsed
            // at 200 is then still 60, as it was at the pause.
            return new Clock(startTick + Math.max(0L, now - pausedAt), RUNNING);
        }

        /** Resumes or pauses at {@code now}; a no-op when already there. */
        public Clock runningIf(boolean running, long now) {
            return running ? resume(now) : pause(now);
        }
    }

    /**
     * Where the station stands: the live {@code index} into the loop, the
     * tick its song started ({@code songStartTick}) and the tick of the
     * next change ({@code nextChangeTick}), or {@link Long#MAX_VALUE}
     * while paused, since nothing changes until the clock runs again.
     */
    public record Position(int index, long songStartTick, long nextChangeTick) {
    }

    /** The loop's position without lead — see {@link #at}. */
    public static Optional<Position> playing(long[] durationTicks, Clock clock, long now) {
        return at(durationTicks, clock, now, GAP_TICKS, 0);
    }

    /** The loop's position with the one-second announcement lead applied. */
    public static Optional<Position> announced(long[] durationTicks, Clock clock, long now) {
        return at(durationTicks, clock, now, GAP_TICKS, LEAD_TICKS);
    }

    /**
     * The position in the station's loop at {@code now}; empty for a station
     * holding no songs. Each song is followed by {@code gap} quiet ticks,
     * and {@code cycle} is the sum of all songs plus gaps. The broadcast
     * time is shifted forward by {@code lead} ticks before it is reduced
     * modulo {@code cycle}; the number of whole cycles gives the pass
     * through the loop.
     */
    public static Optional<Position> at(long[] durationTicks, Clock clock, long now, int gap, int lead) {
        if (gap < 0 || lead < 0) {
            throw new IllegalArgumentException("gap and lead must not be negative");
        }
        if (durationTicks.length == 0) {
            return Optional.empty();
        }
        long cycle = 0L;
        for (long duration : durationTicks) {
            if (duration <= 0) {
                throw new IllegalArgumentException("a song lasts at least one tick: " + duration);
            }
            // A song's gap counts as part of that song, so an offset in the quiet ticks after it
            // still reports that song.
            cycle += duration + gap;
        }
        // Elapsed time and lead are both non-negative, so shifted is too, and offset lands in [0,
        // cycle).
        long shifted = clock.elapsed(now) + lead;
        // Worked: durations {100, 60}, gap 40 and lead 20 give a cycle of 240. Elapsed 150 shifts
        // to 170, past song 0's end at 140. The result is index 1, songStart = startTick + 140 and
        // nextChange = startTick + 220.
        long loop = Math.floorDiv(shifted, cycle);
        long offset = shifted - loop * cycle;
        long songTick = 0L; // offset in the cycle where song i starts
        for (int index = 0; index < durationTicks.length; index++) {
            long nextSong = songTick + durationTicks[index] + gap;
            if (offset < nextSong) {
                long loopStart = clock.startTick + loop * cycle;
                long songStart = loopStart + songTick;
                long nextAnnouncement = loopStart + nextSong;
                long nextChange;
                // While paused, the index and start still come from the frozen elapsed time; only
                // the change tick is withheld.
                if (clock.paused()) {
                    nextChange = Long.MAX_VALUE;
                } else {
                    // The change falls lead ticks before the boundary of the unshifted loop, so
                    // announced() switches one second before playing() does.
                    nextChange = nextAnnouncement - lead;
                }
                return Optional.of(new Position(index, songStart, nextChange));
            }
            songTick = nextSong;
        }
        // Unreachable: offset < cycle equals the total of all songs + gaps.
        throw new IllegalStateException(
                "unreachable: offset " + offset + " in a loop of " + cycle);
    }
}
