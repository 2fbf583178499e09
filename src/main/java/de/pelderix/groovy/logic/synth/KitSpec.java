package de.pelderix.groovy.logic.synth;

import de.pelderix.groovy.logic.song.DrumSlot;
import de.pelderix.groovy.logic.song.SongLimits;

import java.util.ArrayList;
import java.util.List;

/**
 * A kit definition: one {@link DrumVoice} per {@link DrumSlot} of the fixed
 * twelve-slot lane layout.
 *
 * <p>{@code pitch} is the pitch the voice's sound plays at. {@code chokeGroup} 0
 * means never cut; any other value cuts a still sounding hit of the same group
 * when the next one starts.
 */
public record KitSpec(List<KitSpec.DrumVoice> voices) {

    public KitSpec {
        // List.copyOf gives an unmodifiable copy and throws on a null list or a null entry, so a
        // voice itself can never be null here.
        voices = List.copyOf(voices);
    }

    /**
     * @param pitch      MIDI pitch the sound plays at, between 0 and 127
     * @param chokeGroup 0 for never cut, otherwise the group id, between 1 and 8
     */
    public record DrumVoice(InstrumentSpec sound, double pitch, int chokeGroup) {
    }

    /** The voice for a drum lane. */
    public DrumVoice voice(DrumSlot slot) {
        // Lanes are looked up by slot ordinal, so the list order must match DrumSlot order. A list
        // shorter than the slot's ordinal throws IndexOutOfBoundsException.
        return voices.get(slot.ordinal());
    }

    /**
     * Clamps every sound, the pitch to 0..127, and the choke group to 0..8; a
     * voice with a missing sound falls back to the built-in default voice, and
     * a missing voice entry falls back wholesale.
     */
    public KitSpec clamped() {
        List<DrumVoice> out = new ArrayList<>(SongLimits.DRUM_SLOTS);
        // Always yields exactly 12 voices. Entries past the twelfth are dropped, and missing ones
        // take the built-in voice at the same index.
        for (int i = 0; i < SongLimits.DRUM_SLOTS; i++) {
            DrumVoice builtIn = Presets.KIT.voices().get(i);
            DrumVoice v = i < voices.size() ? voices.get(i) : null;
            if (v == null || v.sound() == null) {
                out.add(builtIn);
            } else {
                out.add(new DrumVoice(
                        v.sound().clamped(),
                        InstrumentSpec.clamp(v.pitch(), 0, 127, builtIn.pitch()),
                        (int) InstrumentSpec.clamp(v.chokeGroup(), 0, 8, 0)));
            }
        }
        return new KitSpec(out);
    }

    /** Empty when valid, otherwise one message per problem, prefixed with the voice path. */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        // A wrong count is reported, but every voice that is present is still checked.
        if (voices.size() != SongLimits.DRUM_SLOTS)
            errors.add("voices: " + voices.size() + " instead of " + SongLimits.DRUM_SLOTS);
        for (int i = 0; i < voices.size(); i++) {
            DrumVoice v = voices.get(i);
            String at = "voices[" + i + "].";
            if (v.sound() == null) {
                errors.add(at + "sound: missing");
                // Without a sound, the pitch and choke group of this voice are not checked.
                continue;
            }
            for (String e : v.sound().validate())
                errors.add(at + "sound." + e);
            InstrumentSpec.range(errors, at + "pitch", v.pitch(), 0, 127);
            InstrumentSpec.range(errors, at + "chokeGroup", v.chokeGroup(), 0, 8);
        }
        return errors;
    }
}
