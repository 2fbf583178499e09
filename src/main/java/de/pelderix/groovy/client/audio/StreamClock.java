package de.pelderix.groovy.client.audio;

/**
 * The playback clock of the streaming synth: a smooth song position from buffer reads.
 *
 * <p>The source first pulls a whole queue of {@code queuedBuffers} reads at once, then reads one buffer whenever
 * one has finished playing. Within that first batch the position runs from the last first-batch read; after it,
 * the position is anchored to the last read&rsquo;s timestamp and extrapolated within the oldest still-queued
 * buffer. Subtracting the output latency maps render frames to song time. {@link #onRead} is fed from the audio
 * read thread, hence everything is synchronized.
 */
public final class StreamClock {

	/** Slack added to the time since the last read once past the first batch. */
	public static final double TICK_LAG_SECONDS = 0.025;

	private final int sampleRate;
	private final int queued;
	private final double latencySeconds;
	private final long[] cumulative;

	/**
	 * NaN until start(); started() also needs at least one read.
	 */
	private double startSeconds = Double.NaN;
	private long reads;
	private long playNanos;
	private long lastReadNanos;

	/**
	 * @param sampleRate      stream rate
	 * @param queuedBuffers   buffers the source keeps queued (reads in the initial batch)
	 * @param latencySeconds  the stream&rsquo;s output-latency constant
	 */
	public StreamClock(int sampleRate, int queuedBuffers, double latencySeconds) {
		// Zero or negative queue depths are rejected.
		if (queuedBuffers < 1) {
			throw new IllegalArgumentException("queued buffers " + queuedBuffers);
		}
		this.sampleRate = sampleRate;
		this.queued = queuedBuffers;
		this.latencySeconds = latencySeconds;
		// A ring of running frame totals, indexed by read count modulo its length. Its
		// queuedBuffers + 2 slots cover frames(reads - queued) through frames(reads), which
		// positionAt needs.
		cumulative = new long[queuedBuffers + 2];
	}

	/** Song time presented by the first audible frame. */
	public synchronized void start(double startSongSeconds) {
		this.startSeconds = startSongSeconds;
	}

	/** Read-thread feed: a buffer of {@code frames} frames was handed to the source at {@code nanos}. */
	public synchronized void onRead(int frames, long nanos) {
		// The running total through the previous read. Reads of 12000 frames give totals 12000,
		// 24000, 36000 and so on.
		long before = reads == 0 ? 0 : cumulative[(int) (reads % cumulative.length)];
		reads++;
		cumulative[(int) (reads % cumulative.length)] = before + frames;
		// playNanos stops moving after the first batch, so it holds the last first-batch read's
		// time.
		if (reads <= queued) {
			playNanos = nanos;
		}
		lastReadNanos = nanos;
	}

	public synchronized boolean started() {
		return reads > 0 && !Double.isNaN(startSeconds);
	}

	/** The smooth song position at {@code nowNanos}, minus the output latency. NaN before the start. */
	public synchronized double positionAt(long nowNanos) {
		if (!started()) {
			return Double.NaN;
		}
		long base;
		long cap;
		double since;
		if (reads <= queued) {
			// First batch: count from the last read of the batch, capped at everything read so far
			base = 0;
			cap = frames(reads);
			// In the first batch, e.g. 0.1 s after the last read at 48000 Hz gives 4800 frames,
			// capped at all frames read.
			since = (nowNanos - playNanos) / 1e9;
		} else {
			// Later reads run a full queue ahead of playback: extrapolate within the oldest still-queued buffer,
			// capped at its length so the position never runs past it
			base = frames(reads - queued);
			// With queued 4 and reads 6: base = frames(2), and cap = frames(3) - frames(2), which
			// is the length of read 3.
			cap = frames(reads - queued + 1) - base;
			since = (nowNanos - lastReadNanos) / 1e9 + TICK_LAG_SECONDS;
		}
		// A negative elapsed time counts as zero, so the position never falls below base.
		long rendered = base + Math.min(cap, Math.round(Math.max(0, since) * sampleRate));
		// A start of 10 s with 24000 frames rendered at 48000 Hz gives 10.5 - 0.05 = 10.45 s.
		return startSeconds + rendered / (double) sampleRate - latencySeconds;
	}

	private long frames(long upToRead) {
		return upToRead <= 0 ? 0 : cumulative[(int) (upToRead % cumulative.length)];
	}

	/** Frames to read-and-discard when already at render frame {@code rendered} and the song should be at
	 *  {@code targetRendered} now. */
	public static long skipFrames(long rendered, long targetRendered) {
		// At most one of skipFrames and silenceFrames is non-zero for the same pair.
		return Math.max(0, targetRendered - rendered);
	}

	/** Frames of silence owed when the renderer is already past {@code targetRendered}. */
	public static long silenceFrames(long rendered, long targetRendered) {
		return Math.max(0, rendered - targetRendered);
	}
}
