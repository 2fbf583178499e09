package de.pelderix.groovy.client.audio;

import de.pelderix.groovy.logic.live.LiveTiming;
import de.pelderix.groovy.logic.synth.InstrumentLookup;
import de.pelderix.groovy.logic.synth.LiveRenderer;
import de.pelderix.groovy.logic.synth.Pcm16;
import de.pelderix.groovy.logic.synth.StaticMix;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.BufferUtils;

/**
 * Renders one instrument's live notes, mixed with static by reception signal.
 *
 * <p>Notes may be submitted from any thread and are queued; the reading thread
 * drains them on each read and renders, so voice state is only ever touched by
 * one thread.</p>
 *
 * <p>Timing: each note's timestamp is mapped onto the stream's frame timeline
 * through the stream clock.</p>
 */
final class LiveAudioStream implements AudioStream {

    /**
     * Mono signed 16-bit little-endian, so each frame is 2 bytes.
     */
    static final int SAMPLE_RATE = 48_000;
    static final int RADIO_CHUNK_FRAMES = 2400; // 50 ms per pull
    /** Your own instrument: a smaller chunk (about 33 ms) for lower latency. */
    static final int SELF_CHUNK_FRAMES = 1600;

    private static final AudioFormat FORMAT =
            new AudioFormat(SAMPLE_RATE, 16, 1, true, false);

    private final int chunkFrames;

    private final LiveRenderer renderer;
    private final StreamClock clock = new StreamClock(SAMPLE_RATE, SynthAudioStream.QUEUED_BUFFERS,
            SynthAudioStream.OUTPUT_LATENCY_SECONDS);
    private final StaticMix mix;
    private final ConcurrentLinkedQueue<LiveNote> inbox = new ConcurrentLinkedQueue<>();
    private final float[] samples;
    private final ByteBuffer bytes;

    /**
     * Volatile because setSignal() may run on another thread than read().
     */
    private volatile float signal;
    private volatile boolean closed;
    /** False while the renderer still has sound. */
    private volatile boolean idle = true;
    private boolean started;

    LiveAudioStream(int chunkFrames, InstrumentLookup instruments, float signal, int seed) {
        this.chunkFrames = chunkFrames;
        this.renderer = new LiveRenderer(instruments, SAMPLE_RATE);
        this.signal = signal;
        this.mix = new StaticMix(seed, SAMPLE_RATE);
        this.samples = new float[chunkFrames];
        this.bytes = BufferUtils.createByteBuffer(chunkFrames * 2);
    }

    /** Any thread: queue one event for the reading thread to render. */
    void submit(LiveNote note) {
        // Notes submitted after close() are dropped; close() clears whatever was queued.
        if (!closed) {
            inbox.add(note);
        }
    }

    /** Any thread: live reception changes. */
    void setSignal(float signal) {
        this.signal = signal;
    }

    /** True when the renderer is silent and the queue is empty. */
    boolean idle() {
        return idle && inbox.isEmpty();
    }

    @Override
    public AudioFormat getFormat() {
        return FORMAT;
    }

    @Override
    public ByteBuffer read(int size) {
        if (closed) {
            // Returning null after close() ends the stream for the engine.
            return null;
        }
        long now = System.nanoTime();
        if (!started) {
            started = true;
            clock.start(0.0D); // frame origin
        }

        // The frame being heard now (clock seconds times the sample rate); one
        // chunk back while the clock has not started.
        double heard = clock.started()
                ? clock.positionAt(now) * SAMPLE_RATE
                : -RADIO_CHUNK_FRAMES;

        LiveNote n;
        while ((n = inbox.poll()) != null) {
            long frame = LiveTiming.frameAt(n.atNanos(), now, heard, SAMPLE_RATE);
            if (n.on()) {
                renderer.noteOn(n.voice(), n.instrument(), n.pitch(), n.velocity(), frame);
            } else {
                renderer.noteOff(n.voice(), frame);
            }
        }

        // size is in bytes at 2 bytes per frame, capped at the buffer size. Example: 8192 bytes
        // with 2400-frame chunks gives 2400 frames. At least one frame is always rendered.
        int frames = Math.max(1, Math.min(chunkFrames, size / 2));
        renderer.render(samples, 0, frames);
        idle = renderer.idle();
        mix.apply(samples, 0, frames, signal);
        bytes.clear();
        Pcm16.write(samples, 0, frames, bytes);
        bytes.flip();
        // The clock is advanced only after the chunk is rendered, with the time this read began.
        clock.onRead(frames, now);
        return bytes;
    }

    @Override
    public void close() {
        closed = true;
        inbox.clear();
    }
}
