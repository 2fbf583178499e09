/*
 * Turns GLFW key codes into live pitches. A key's position in LOWER or UPPER is its semitone above
 * that row's C, and the octave shift moves both rows by 12. On the kit, the lower-row position
 * itself is the drum slot. shift clamps the octave change made with the arrow keys.
 */
package de.pelderix.groovy.logic.live;

import de.pelderix.groovy.logic.song.SongLimits;

/**
 * The computer keyboard as two piano rows, as GLFW key codes. The lower row, Z to /, starts at
 * C3; the upper, Q to ], an octave higher. On the kit, the lower row's first twelve keys are the
 * twelve drums.
 */
public final class LiveKeys {

    /** GLFW's arrow key codes. */
    private static final int KEY_UP = 265;
    private static final int KEY_DOWN = 264;
    private static final int MAX_SHIFT = 2;
    /**
     * MIDI pitch 48 is the lower row's C at shift 0.
     */
    private static final int LOWER_C = 48;

    /** Z S X D C V G B H N J M , L . ; / : C to E. */
    private static final int[] LOWER = {90, 83, 88, 68, 67, 86, 71, 66, 72, 78, 74, 77, 44, 76, 46, 59, 47};
    /** Q 2 W 3 E R 5 T 6 Y 7 U I 9 O 0 P [ = ] : C to G. */
    private static final int[] UPPER = {81, 50, 87, 51, 69, 82, 53, 84, 54, 89, 55, 85, 73, 57, 79, 48, 80, 91, 61, 93};

    private LiveKeys() {}

    public static boolean isNoteKey(int glfwKey) {
        return index(LOWER, glfwKey) >= 0 || index(UPPER, glfwKey) >= 0;
    }

    /** The pitch, or drum slot, a key plays at an octave shift; -1 where it plays none. */
    public static int pitch(int key, int shift, boolean drums) {
        int lower = index(LOWER, key);
        // On the kit only the lower row counts: a key outside it gives -1 through lower, and
        // positions past the slot count also give -1.
        if (drums) return lower < SongLimits.DRUM_SLOTS ? lower : -1;
        // For example, X is position 2, so at shift 1 it gives 48 + 12 + 2 = 62.
        if (lower >= 0) return LOWER_C + 12 * shift + lower;
        int upper = index(UPPER, key);
        // The upper row is an octave higher, so Q at shift 0 gives 60.
        return upper < 0 ? -1 : LOWER_C + 12 * (shift + 1) + upper;
    }

    /** Up and Down move the octave shift one octave, within two octaves either way. */
    public static int shift(int shift, int key) {
        if (key == KEY_UP) return Math.min(MAX_SHIFT, shift + 1);
        if (key == KEY_DOWN) return Math.max(-MAX_SHIFT, shift - 1);
        return shift;
    }

    /** A row's keys by semitone from its C. */
    public static int[] row(boolean upper) {
        // This returns the same array pitch reads, so writing to it changes the mapping.
        return upper ? UPPER : LOWER;
    }

    private static int index(int[] row, int key) {
        for (int i = 0; i < row.length; i++) if (row[i] == key) return i;
        return -1;
    }
}
