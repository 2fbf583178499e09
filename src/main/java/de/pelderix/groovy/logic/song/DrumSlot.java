/*
 * Lists the twelve kit slots in pitch order, and of maps a pitch back to its slot by ordinal.
 */
package de.pelderix.groovy.logic.song;

/** The kit's slots; the ordinal is the pitch a drum note carries. */
public enum DrumSlot {
    KICK, LOW_TOM, MID_TOM, SNARE, HIGH_TOM, CLAP, RIM, COWBELL, SHAKER, CLOSED_HAT, OPEN_HAT, CRASH;

    /** The slot for a drum pitch, 0 to 11; anything else throws. */
    public static DrumSlot of(int slot) {
        // KICK is 0 and CRASH is 11; reordering the constants changes which slot each pitch names.
        return values()[slot];
    }
}
