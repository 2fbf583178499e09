package de.pelderix.groovy.client.audio;

/**
 * One live-input event as the client renders it: a note on or off for a named
 * instrument, stamped with its {@link System#nanoTime()} moment.
 */
public record LiveNote(
        /** Identifies one instrument's voice (performer + pitch). */
        long voice,
        boolean on,
        String instrument,
        int pitch,
        int velocity,
        long atNanos) {

    /** Combines a performer id with a pitch into one voice id. */
    public static long voice(int performer, int pitch) {
        // The performer goes in the high bits and the low 16 bits of the pitch in the low bits.
        // Example: performer 3 and pitch 60 give 3 × 65536 + 60 = 196668.
        return (long) performer << 16 | (pitch & 0xFFFF);
    }
}
