package de.pelderix.groovy.logic.reception;

import java.util.Locale;
import java.util.OptionalInt;

/**
 * The receiver's frequency in tenths of a megahertz — an integer so it can
 * be stored and compared without float surprises, displayed as
 * {@code "91.7"}.
 */
public final class Frequency {

    /** 87.5 MHz — the band floor. */
    public static final int MIN = 875;
    /** 108.0 MHz — the band ceiling. */
    public static final int MAX = 1080;
    /** A fresh receiver, 91.7 MHz. */
    public static final int DEFAULT = 917;
    /** Channels on the dial: 87.5…108.0 in 0.1 MHz steps. */
    public static final int CHANNELS = MAX - MIN + 1;

    private Frequency() {
    }

    /** True when {@code tenths} lies in the band 87.5…108.0 MHz. */
    public static boolean valid(int tenths) {
        return tenths >= MIN && tenths <= MAX;
    }

    /** Clamps {@code tenths} into the band. */
    public static int clamp(int tenths) {
        return Math.max(MIN, Math.min(MAX, tenths));
    }

    /** {@code tenths} advanced by a whole number of 0.1 MHz steps, clamped. */
    public static int step(int tenths, int delta) {
        // Widening to long keeps the sum from overflowing: step(1080, Integer.MAX_VALUE) stays
        // 1080 instead of wrapping around.
        return clamp((long) clamp(tenths) + delta);
    }

    private static int clamp(long tenths) {
        return (int) Math.max(MIN, Math.min(MAX, tenths));
    }

    /**
     * The display form — {@code "91.7"} for 917. Always one decimal, no
     * "MHz" suffix.
     */
    public static String format(int tenths) {
        // For band values, 917 splits into "91" and "7", and 1080 gives "108.0".
        return tenths / 10 + "." + Math.abs(tenths % 10);
    }

    /**
     * Parses a typed frequency into tenths, or empty when it does not name a
     * value inside the band. Surrounding whitespace, letter case and a
     * trailing {@code MHz} are ignored; decimals past the first must be
     * zeros, otherwise the input is rejected rather than rounded.
     */
    public static OptionalInt parse(String text) {
        if (text == null) {
            return OptionalInt.empty();
        }
        String value = text.strip().toLowerCase(Locale.ROOT);
        if (value.endsWith("mhz")) {
            value = value.substring(0, value.length() - 3).strip();
        }
        // Two or three whole digits, plus at least one decimal if a dot is present. "91." and ".5"
        // are rejected, and "108" reads as 1080.
        if (!value.matches("[0-9]{2,3}(\\.[0-9]+)?")) {
            return OptionalInt.empty();
        }
        int dot = value.indexOf('.');
        String whole = dot < 0 ? value : value.substring(0, dot);
        String decimals = dot < 0 ? "" : value.substring(dot + 1);
        // Only the first decimal carries meaning; any nonzero digit after it is rejected.
        if (decimals.length() > 1
                && !decimals.substring(1).chars().allMatch(c -> c == '0')) {
            return OptionalInt.empty();
        }
        // Worked: "91.70 MHz" parses to 917. "91.75" was rejected above. "200" parses to 2000 and
        // then fails the band check.
        int tenths = Integer.parseInt(whole) * 10
                + (decimals.isEmpty() ? 0 : decimals.charAt(0) - '0');
        return valid(tenths) ? OptionalInt.of(tenths) : OptionalInt.empty();
    }
}
