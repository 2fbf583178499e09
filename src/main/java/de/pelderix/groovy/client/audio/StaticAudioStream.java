/*
 * Streams idle radio hiss as 16-bit mono PCM. Each read renders up to one chunk of IdleStatic
 * noise at the current volume into a reused float array, encodes it with Pcm16 into a reused
 * direct byte buffer, and returns that buffer. The volatile fields let setVolume and close, called
 * from another thread, reach the next read; after close, reads return null.
 */
package de.pelderix.groovy.client.audio;

import de.pelderix.groovy.logic.synth.IdleStatic;
import de.pelderix.groovy.logic.synth.Pcm16;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.BufferUtils;

/**
 * The static hiss a radio plays between stations: continuous idle noise from {@link IdleStatic}, scaled by
 * {@code volume}.
 */
final class StaticAudioStream implements AudioStream {

    /**
     * 48 kHz, 16-bit, mono, signed, little-endian.
     */
    private static final AudioFormat FORMAT = new AudioFormat(SynthAudioStream.SAMPLE_RATE, 16, 1, true, false);

    private final IdleStatic hiss;
    private final float[] samples = new float[SynthAudioStream.CHUNK_FRAMES];
    private final ByteBuffer bytes = BufferUtils.createByteBuffer(samples.length * Short.BYTES);
    private volatile double volume;
    private volatile boolean closed;

    StaticAudioStream(double volume, int seed) {
        this.volume = volume;
        this.hiss = new IdleStatic(seed, SynthAudioStream.SAMPLE_RATE);
    }

    void setVolume(double volume) {
        this.volume = volume;
    }

    @Override
    public AudioFormat getFormat() {
        return FORMAT;
    }

    @Override
    public ByteBuffer read(int size) {
        if (closed) {
            return null;
        }
        // Two bytes per mono frame: size 4096 gives 2048 frames, anything larger is cut to one
        // chunk, and size 0 or 1 still yields one frame.
        int frames = Math.clamp(size / Short.BYTES, 1, samples.length);
        hiss.render(samples, 0, frames, volume);
        bytes.clear();
        Pcm16.write(samples, 0, frames, bytes);
        bytes.flip();
        // The same buffer comes back on every read, so its contents hold only until the next call.
        return bytes;
    }

    @Override
    public void close() {
        closed = true;
    }
}
