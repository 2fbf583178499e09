package de.pelderix.groovy.client.audio;

import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.synth.InstrumentLookup;
import de.pelderix.groovy.logic.synth.Pcm16;
import de.pelderix.groovy.logic.synth.SongRenderer;
import de.pelderix.groovy.logic.synth.StaticMix;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.BufferUtils;

/**
 * The streaming synth source: a {@link SongRenderer} read on demand through the sound engine's stream queue,
 * mixed with signal-dependent static.
 *
 * <p>On the first read the renderer is aligned to where the {@link Anchor} says the song is, and the
 * {@link StreamClock} is fed on every read so the song position can be followed smoothly.</p>
 *
 * <p>Threading: reads (and the clock feed) run on the audio read thread; the renderer, alignment state and
 * silence counter are only touched there once {@link #prepare()} has handed the renderer over.</p>
 */
final class SynthAudioStream implements AudioStream {

	static final int SAMPLE_RATE = 48_000;

	/** One 250 ms chunk. */
	static final int CHUNK_FRAMES = SAMPLE_RATE / 4;

	/** Buffers the source keeps queued. */
	static final int QUEUED_BUFFERS = 4;

	/** Assumed delay between a sample being read and it leaving the device. */
	static final double OUTPUT_LATENCY_SECONDS = 0.050;

	/** Skips longer than this seek instead of rendering the frames away. */
	private static final long MAX_SKIP_FRAMES = 2L * SAMPLE_RATE;

	/** Fade-in at the very start of the stream, 5 ms, so the first samples don't start with a step. */
	private static final int FADE_IN_FRAMES = (int) Math.round(5e-3 * SAMPLE_RATE);

	private static final AudioFormat FORMAT = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);

	private final Song song;
	private final InstrumentLookup instruments;

	/** The song position {@code seconds} at wall-clock {@code nanos}, advancing only while {@code running}. */
	record Anchor(double seconds, long nanos, boolean running) {
		/** Park at {@code seconds}, doing nothing. */
		static Anchor frozen(double seconds) {
			return new Anchor(seconds, 0, false);
		}

		/** Where the song will be at {@code at}, plus the output latency while running. */
		double startAt(long at) {
			// A frozen anchor ignores nanos. A running one at 3 s read 2 s later gives 5.05 s.
			return running ? seconds + (at - nanos) / 1e9 + OUTPUT_LATENCY_SECONDS : seconds;
		}
	}

	private final Anchor anchor;
	/**
	 * The clock shares the stream's rate, queue depth and latency, so its positions match what
	 * read produces.
	 */
	private final StreamClock clock = new StreamClock(SAMPLE_RATE, QUEUED_BUFFERS, OUTPUT_LATENCY_SECONDS);
	private final StaticMix mix;

	private final float[] samples = new float[CHUNK_FRAMES];
	private final ByteBuffer bytes = BufferUtils.createByteBuffer(samples.length * Short.BYTES);

	/**
	 * Written from other threads and read on the audio read thread.
	 */
	private volatile float signal;
	private volatile boolean closed;
	private volatile boolean ended;
	/** The anchored song time the stream starts at, NaN until the first read. */
	private volatile double startSeconds = Double.NaN;

	/* read-thread private */
	private SongRenderer renderer;
	private boolean aligned;
	private long silenceLeft;
	private int fadedIn;

	SynthAudioStream(Song song, Anchor anchor, float signal, int seed) {
		this(song, InstrumentLookup.BUILT_IN, anchor, signal, seed);
	}

	SynthAudioStream(Song song, InstrumentLookup instruments, Anchor anchor, float signal, int seed) {
		this.song = song;
		this.instruments = instruments;
		this.anchor = anchor;
		this.signal = signal;
		this.mix = new StaticMix(seed, SAMPLE_RATE);
	}

	/** Build the renderer and seek it to where the anchor will be <em>after</em> the build; call before play.
	 *  A close mid-build skips the seek. */
	SynthAudioStream prepare() {
		// Building may take a while, so the anchor is evaluated only after the build. A negative
		// start still seeks to frame 0.
		var next = new SongRenderer(song, instruments, SAMPLE_RATE);
		if (!closed) {
			next.seekFrame(StreamStart.at(anchor.startAt(System.nanoTime()), SAMPLE_RATE, next.totalFrames()).seekFrame());
		}
		// Assigned last; until then read returns null.
		renderer = next;
		return this;
	}

	void setSignal(float signal) {
		this.signal = signal;
	}

	StreamClock clock() {
		return clock;
	}

	boolean ended() {
		return ended;
	}

	boolean closed() {
		return closed;
	}

	@Override
	public AudioFormat getFormat() {
		return FORMAT;
	}

	@Override
	public ByteBuffer read(int size) {
		if (closed || renderer == null) {
			return null;
		}
		if (!aligned) {
			align();
		}
		// Silence still owed before the song starts comes first; only then does a finished renderer end the stream
		if (silenceLeft == 0 && renderer.isFinished()) {
			ended = true;
			return null;
		}

		int frames = Math.clamp(size / Short.BYTES, 1, CHUNK_FRAMES);
		int silent = (int) Math.min(silenceLeft, frames);
		// The sample array is reused, so the silent prefix must be zeroed each time.
		Arrays.fill(samples, 0, silent, 0);
		silenceLeft -= silent;
		if (silent < frames) {
			renderer.render(samples, silent, frames - silent);
			// The fade spans reads through fadedIn and counts only rendered frames. The gain rises
			// from 0 to 239/240 over the first 240 song frames.
			for (int i = silent; i < frames && fadedIn < FADE_IN_FRAMES; i++) {
				samples[i] *= (float) fadedIn++ / FADE_IN_FRAMES;
			}
		}
		// Static is mixed in over the silent frames too.
		mix.apply(samples, 0, frames, signal);
		bytes.clear();
		Pcm16.write(samples, 0, frames, bytes);
		bytes.flip();
		// Every read, including the silent ones, feeds the clock
		clock.onRead(frames, System.nanoTime());
		return bytes;
	}

	/** Bring the renderer to where the anchored song is now, by rendering frames away or seeking. */
	private void align() {
		// Set first, so alignment runs only on the first read.
		aligned = true;
		long target = 0;
		StreamStart start = null;
		// There are at most two passes; the loop always runs once, so start is never null below.
		for (int pass = 0; pass < 2; pass++) {
			// The second pass catches up on the wall-clock time the first pass spent rendering
			target = Math.round(anchor.startAt(System.nanoTime()) * SAMPLE_RATE);
			start = StreamStart.at(target, renderer.totalFrames());
			long skip = StreamClock.skipFrames(renderer.position(), start.seekFrame());
			if (skip == 0) {
				break;
			}
			// Large jumps seek instead of rendering
			if (skip > MAX_SKIP_FRAMES) {
				renderer.seekFrame(start.seekFrame());
			} else {
				// Renders into the scratch array in steps of at most CHUNK_FRAMES. The output is
				// discarded and overwritten later.
				for (long left = skip; left > 0; left -= CHUNK_FRAMES) {
					renderer.render(samples, (int) Math.min(CHUNK_FRAMES, left));
				}
			}
		}
		// Silence before the song starts, plus however far the renderer is already ahead of the target
		silenceLeft = start.silenceFrames() + StreamClock.silenceFrames(renderer.position(), start.seekFrame());
		// Song time at the first frame of the stream
		startSeconds = target / (double) SAMPLE_RATE;
		clock.start(startSeconds);
	}

	/** Song time the stream starts at, NaN until the first read. */
	double startSeconds() {
		return startSeconds;
	}

	@Override
	public void close() {
		closed = true;
	}
}
