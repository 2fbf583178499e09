package de.pelderix.groovy.logic.synth;

import java.nio.ByteBuffer;

/**
 * Float to 16-bit PCM conversion: the synth works in [-1, 1] floats, the output
 * takes signed shorts.
 */
public final class Pcm16 {

    private Pcm16() {
    }

    /** Bytes per PCM16 frame, for sizing callers' output buffers. */
    public static final int BYTES_PER_FRAME = 2;

    /** One float to a short: scaled to the signed 16-bit range and hard-clamped. */
    public static short of(float x) {
        // x != x is true only for NaN.
        if (x != x)
            return 0;   // NaN has no audio representation
        if (x >= 1f)
            return Short.MAX_VALUE;
        // -1 maps to -32767, not -32768, so both full scales have equal magnitude.
        if (x <= -1f)
            return -Short.MAX_VALUE;   // the range is symmetric on purpose
        // For example, 0.5 becomes round(16383.5) = 16384.
        return (short) Math.round(x * (float) Short.MAX_VALUE);
    }

    /** Converts {@code frames} of mono floats into shorts, written in the buffer's byte order. */
    public static void write(float[] src, int offset, int frames, ByteBuffer dst) {
        for (int i = 0; i < frames; i++)
            dst.putShort(of(src[offset + i]));
    }
}
