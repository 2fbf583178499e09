/*
 * Maps General MIDI program numbers to a family name and a groovy preset by splitting the 128
 * programs into sixteen blocks of eight. It also maps percussion keys to drum-slot ordinals
 * through a 128-entry table that the static initializer fills once. The mapper calls these
 * functions to choose instruments and drum pitches.
 */
package de.pelderix.groovy.logic.importer.midi;

import de.pelderix.groovy.logic.song.DrumSlot;

import java.util.Arrays;

/** The General MIDI reference: program families, their stand-in presets,
 *  and the drum-key map. */
final class GeneralMidi {

    /**
     * Zero-based channel index, so this is MIDI channel 10, the General MIDI percussion channel.
     */
    static final int DRUM_CHANNEL = 9;

    private GeneralMidi() {}

    /**
     * There are sixteen entries, one for each block of eight programs, indexed by program >> 3.
     */
    private static final String[] FAMILIES = {
        "Piano", "Chromatic Percussion", "Organ", "Guitar", "Bass", "Strings",
        "Ensemble", "Brass", "Reed", "Pipe", "Synth Lead", "Synth Pad",
        "Synth Effects", "Ethnic", "Percussive", "Sound Effects"
    };

    /**
     * Runs parallel to FAMILIES: entry i is the preset used for family i.
     */
    private static final String[] PRESETS = {
        "groovy:keys", "groovy:bell", "groovy:keys", "groovy:pluck",
        "groovy:bass", "groovy:pad", "groovy:pad", "groovy:lead",
        "groovy:lead", "groovy:lead", "groovy:lead", "groovy:pad",
        "groovy:pad", "groovy:pluck", "groovy:bell", "groovy:pad"
    };

    /** GM percussion keys → groovy drum-slot ordinals; -1 = unmapped. */
    private static final int[] DRUM_SLOTS = new int[128];

    static {
        // The table is filled with -1 first, so any key not named below reads as unmapped.
        Arrays.fill(DRUM_SLOTS, -1);
        map(DrumSlot.KICK, 35, 36);
        map(DrumSlot.RIM, 37);
        map(DrumSlot.SNARE, 38, 40);
        map(DrumSlot.CLAP, 39);
        map(DrumSlot.LOW_TOM, 41, 43);
        map(DrumSlot.CLOSED_HAT, 42, 44);
        map(DrumSlot.MID_TOM, 45, 47);
        map(DrumSlot.OPEN_HAT, 46);
        map(DrumSlot.HIGH_TOM, 48, 50);
        map(DrumSlot.CRASH, 49, 51, 52, 53, 55, 57, 59);
        map(DrumSlot.SHAKER, 54, 69, 70, 82);
        map(DrumSlot.COWBELL, 56);
        // everything else stays unmapped and is dropped.
    }

    private static void map(DrumSlot slot, int... keys) {
        // Stores the slot's ordinal rather than the enum. Every key passed in must lie in 0–127,
        // or the array store throws.
        for (int key : keys) DRUM_SLOTS[key] = slot.ordinal();
    }

    static String family(int program) {
        // The & 127 keeps the index in 0–15 for any int. For example, program 33 gives 33 >> 3 =
        // 4, "Bass", and program 200 gives 200 & 127 = 72, then 72 >> 3 = 9, "Pipe".
        return FAMILIES[(program & 127) >> 3];
    }

    static String preset(int program) {
        return PRESETS[(program & 127) >> 3];
    }

    /** The groovy drum-slot ordinal for a GM key, or -1 when unmapped. */
    static int drumSlot(int key) {
        // The range check keeps out-of-table keys from indexing the 128-entry array.
        return key >= 0 && key <= 127 ? DRUM_SLOTS[key] : -1;
    }
}
