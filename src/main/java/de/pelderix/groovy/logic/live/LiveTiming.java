/*
 * Converts between server ticks, client game time and audio stream frames for live notes, at 20
 * ticks a second. Stamper is kept per performer and remembers the largest lag it has seen and the
 * last stamp it gave; the static methods are plain conversions.
 */
package de.pelderix.groovy.logic.live;

/** Live notes in time: server stamps in ticks, and their place on the client's clocks. */
public final class LiveTiming {

    private LiveTiming() {}

    /**
     * Stamps one performer's notes onto server ticks, {@code delayTicks} ahead. The client's
     * fractional game time keeps strokes within a tick apart and in order; a stamp is never before
     * {@code now + delay}, never more than a tick after it, and never before the previous stamp.
     */
    public static final class Stamper {
        /** The most the client's time has been behind the server's. */
        private double lag;
        private double last = Double.NEGATIVE_INFINITY;

        public double stamp(long nowTick, double clientTime, int delayTicks) {
            // Lag only grows. For example, with now 100, client time 98.4 and delay 2, lag is 1.6
            // and at is 102.0, which equals earliest.
            if (nowTick - clientTime > lag) lag = nowTick - clientTime;
            double earliest = (double) nowTick + delayTicks;
            double at = clientTime + lag + delayTicks;
            // Written as comparisons so a NaN client time lands on the earliest stamp.
            if (!(at >= earliest)) at = earliest;
            else if (at > earliest + 1) at = earliest + 1;
            // Stamps never decrease, so order holds even when a later call computes an earlier
            // time.
            last = Math.max(last, at);
            return last;
        }
    }

    /** Seconds from the client's game time to a stamp; negative when it is late. */
    public static double secondsUntil(double stampTicks, long gameTime, float partialTick) {
        // Each tick is 0.05 seconds, so a stamp 10 ticks ahead is 0.5 s away.
        return (stampTicks - (gameTime + (double) partialTick)) * 0.05;
    }

    /** The stream frame a {@code System.nanoTime()} moment falls on, given the frame heard now. */
    public static long frameAt(long atNanos, long nowNanos, double heardFrame, int sampleRate) {
        // For example, a moment 10 ms ahead at 48000 Hz falls 480 frames after heardFrame.
        return Math.round(heardFrame + (atNanos - nowNanos) * (double) sampleRate / 1e9);
    }
}
