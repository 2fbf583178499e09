package de.pelderix.groovy.logic.editor;

import de.pelderix.groovy.logic.song.DrumSlot;
import de.pelderix.groovy.logic.song.SongLimits;

import java.util.Locale;

/**
 * The text around the grid, as pure functions: note names, drum slot names, byte counts and numbers.
 */
public final class EditorText {
    private EditorText() {}

    private static final String[] NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    /** MIDI octaves, middle C being C4: C4 is 60. Flats are written sharp. */
    public static String noteName(int midi) {
        // floorMod and floorDiv keep negative numbers consistent: 60 gives C4, and -1 gives B-2.
        return NAMES[Math.floorMod(midi, 12)] + (Math.floorDiv(midi, 12) - 1);
    }

    /** Black keys are the two-character names. */
    public static boolean isBlackKey(int midi) {
        return NAMES[Math.floorMod(midi, 12)].length() == 2;
    }

    /** The translation key for a drum slot's name. */
    public static String drumKey(int slot) {
        return "groovy.drum." + DrumSlot.of(slot).name().toLowerCase(Locale.ROOT);
    }

    /** The drum slot's name in English, made from its constant name. */
    public static String drumEnglish(DrumSlot slot) {
        String s = slot.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        // Underscores become spaces, and only the first letter is capitalised.
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** A byte count in kilobytes with one decimal. */
    public static String kilobytes(long bytes) {
        // Locale.ROOT keeps the decimal point a dot in every locale. 1536 bytes give "1.5".
        return String.format(Locale.ROOT, "%.1f", bytes / 1024.0);
    }

    /** A tape's capacity in kilobytes. */
    public static String tapeKilobytes() {
        // This must stay equal to the 24576 bytes in tapeFill, which is 24 × 1024.
        return Long.toString(24L);
    }

    /** A whole number with thousands separators. */
    public static String number(long n) {
        // With Locale.ROOT the separator is always a comma: 1234567 gives "1,234,567".
        return String.format(Locale.ROOT, "%,d", n);
    }

    /** How much of a tape the given bytes fill, as a fraction. */
    public static double tapeFill(long bytes) {
        return bytes / (double) SongLimits.MAX_ENCODED_BYTES;
    }
}
