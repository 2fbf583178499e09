package de.pelderix.groovy.logic.synth;

/**
 * A voice to render: which {@link InstrumentSpec} plays, at what pitch and gain,
 * over which frames, and in which choke group.
 */
final class PlannedVoice {

    /** The position in the planned list. */
    final int index;
    /** The track that plays this voice. */
    final int track;
    /** The sound to render. */
    final InstrumentSpec spec;
    final double midi;
    /** The final per-voice gain. */
    final double gain;
    /** 0 for never cut, otherwise the choke group id. */
    final int chokeGroup;
    /** A stable per-voice seed derived from the note's identity. */
    final int seed;
    final long start;

    /** When the gate closes. */
    final long gateOff;
    /** When the voice has finished; shortened when the voice is cut. */
    long end;
    /** When the voice was cut, or {@link Long#MAX_VALUE} while uncut. */
    long cutAt = Long.MAX_VALUE;

    PlannedVoice(int index, int track, InstrumentSpec spec, double midi, double gain,
                 int chokeGroup, int notePitch, long start, long gateOff, long end) {
        this.index = index;
        this.track = track;
        this.spec = spec;
        this.midi = midi;
        this.gain = gain;
        this.chokeGroup = chokeGroup;
        // The seed hashes the note's identity (track, pitch, start frame) — never
        // the planning index, so editing one note does not re-roll another's noise.
        this.seed = (int) (start ^ (start >>> 32)) * 0x9E3779B9 + track * 0x85EBCA6B + notePitch * 0xC2B2AE35;
        this.start = start;
        this.gateOff = gateOff;
        this.end = end;
    }

    /** Whether this voice was cut short. */
    boolean isCut() {
        // Long.MAX_VALUE serves as the "not cut" marker, so a real cut frame must be smaller.
        return cutAt != Long.MAX_VALUE;
    }

    /**
     * Cuts the voice at {@code at} (never before it starts, never lengthening it),
     * followed by a fade of {@code fadeSamples}. A voice that has already ended by
     * {@code at}, or was already cut at or before it, is untouched.
     */
    void cut(long at, int fadeSamples) {
        // A second, later cut cannot move an earlier one.
        if (at >= end || at >= cutAt)
            return;
        // A cut before the voice starts is moved to its start, so the fade still begins inside the
        // voice.
        cutAt = Math.max(at, start);
        // For example, with end 1000, a cut at 500 and a fade of 144, end becomes 644. An end that
        // is already earlier stays.
        end = Math.min(end, cutAt + fadeSamples);
    }
}
