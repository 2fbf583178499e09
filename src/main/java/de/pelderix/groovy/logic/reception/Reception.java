package de.pelderix.groovy.logic.reception;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;

/**
 * Who is heard with what signal — the radio's pure math.
 *
 * <p>Free space only: the signal falls linearly with distance — full at the
 * station, zero from {@code range} on — and the static rises linearly below
 * a quarter signal: none at a quarter and above, full at no signal.
 */
public final class Reception {

    /**
     * Below this signal the static climbs linearly from nothing to full
     * noise: 20% signal already adds 20%.
     */
    public static final double STATIC_BELOW = 0.25D;

    private Reception() {
    }

    /** The shape of something that can be heard. */
    public interface Transmitter {

        long id();

        int frequency();

        String dimension();

        double x();

        double y();

        double z();

        /** Reach in blocks; a station with no positive range is silent. */
        double range();
    }

    /** Where a tuned receiver stands. */
    public record Listener(String dimension, double x, double y, double z, int frequency) {
    }

    /**
     * A station heard by a listener: {@code signal} in {@code [0,1]};
     * {@code distance} in blocks.
     */
    public record Heard<T extends Transmitter>(T station, double signal, double distance) {

        /** The static amount behind this signal. */
        public double staticAmount() {
            return Reception.staticAmount(signal);
        }
    }

    /**
     * The signal at {@code distance} blocks for a station with {@code range}:
     * {@code 1 - distance/range} below the range, {@code 0} from it on. A
     * station without range is silent.
     */
    public static double signal(double distance, double range) {
        if (!(range > 0)) {
            return 0.0D;
        }
        // A negative distance counts as zero. Worked: range 100 at distance 25 gives 0.75, and at
        // 100 or beyond gives 0.
        double d = Math.max(0.0D, distance);
        if (d >= range) {
            return 0.0D;
        }
        return 1.0D - d / range;
    }

    /**
     * A transmitter's range: {@code base + segments * perSegment}, with
     * {@code segments} capped at {@code maxSegments} and negative inputs
     * treated as zero.
     */
    public static int range(int base, int segments, int perSegment, int maxSegments) {
        // Worked: base 32 with 5 segments of 16, capped at 4, gives 32 + 64 = 96. Negative
        // segments or a negative cap count as none.
        int cappedSegments = Math.max(0, Math.min(segments, Math.max(0, maxSegments)));
        return Math.max(0, base) + cappedSegments * Math.max(0, perSegment);
    }

    /**
     * The static amount for a signal: {@code STATIC_BELOW - signal}, rescaled
     * to [0,1] below the threshold, never negative; at no signal full static.
     */
    public static double staticAmount(double signal) {
        if (signal >= STATIC_BELOW) {
            return 0.0D;
        }
        if (signal <= 0.0D) {
            return 1.0D;
        }
        // Worked: signal 0.2 gives 0.2 static and 0.1 gives 0.6. At 0.25 and above there is none.
        return 1.0D - signal / STATIC_BELOW;
    }

    /**
     * Euclidean distance to the listener in blocks — the dimension is
     * checked by the caller, not here.
     */
    public static double distance(Transmitter transmitter, Listener listener) {
        double dx = transmitter.x() - listener.x();
        double dy = transmitter.y() - listener.y();
        double dz = transmitter.z() - listener.z();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Best-first: highest signal, ties to the shorter distance, then the lower id. */
    public static final Comparator<Heard<?>> BEST_FIRST = Comparator
            .comparingDouble((Heard<?> h) -> -h.signal())
            .thenComparingDouble(Heard::distance)
            .thenComparingLong(h -> h.station().id());

    /**
     * Among the stations tuned to the listener's frequency in the listener's
     * dimension, the one heard with the strongest signal — ties to the
     * shorter distance, then the lower id. Empty when nothing is heard.
     */
    public static <T extends Transmitter> Optional<Heard<T>> strongest(Collection<? extends T> stations, Listener listener) {
        Heard<T> best = null;
        for (T station : stations) {
            // The station's dimension is dereferenced, so a station with a null dimension throws
            // here.
            if (station.frequency() != listener.frequency()
                    || !station.dimension().equals(listener.dimension())) {
                continue;
            }
            double distance = distance(station, listener);
            double signal = signal(distance, station.range());
            // Stations out of range are not heard at all.
            if (signal <= 0.0D) {
                continue;
            }
            Heard<T> candidate = new Heard<>(station, signal, distance);
            // The test is strictly less than, so on a full tie the station met first stays best.
            if (best == null || BEST_FIRST.compare(candidate, best) < 0) {
                best = candidate;
            }
        }
        return Optional.ofNullable(best);
    }
}
