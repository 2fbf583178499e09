package de.pelderix.groovy.client.audio;

/**
 * Where a streaming song should begin, resolved from a target frame on the song clock.
 * <ul>
 *   <li>before the song ({@code targetFrame < 0}): seek to frame 0 and play {@code -targetFrame} frames of
 *       silence first.</li>
 *   <li>at or after the end ({@code pastEnd}): nothing left to play.</li>
 *   <li>otherwise: seek straight to {@code targetFrame}.</li>
 * </ul>
 */
public record StreamStart(long seekFrame, long silenceFrames, boolean pastEnd) {

	/** Resolve a clock {@code targetFrame} (negative = that many frames before the song starts). */
	public static StreamStart at(long targetFrame, long totalFrames) {
		// A target of -4800 seeks to 0 and plays 4800 silent frames first.
		if (targetFrame < 0) {
			return new StreamStart(0, -targetFrame, false);
		}
		// A target equal to totalFrames already counts as past the end.
		if (targetFrame >= totalFrames) {
			return new StreamStart(totalFrames, 0, true);
		}
		return new StreamStart(targetFrame, 0, false);
	}

	/** As {@link #at(long, long)}, from a signed song-time position in seconds. */
	public static StreamStart at(double songSeconds, int sampleRate, long totalFrames) {
		// Rounds to the nearest frame, e.g. -0.1 s at 48000 Hz gives -4800.
		return at(Math.round(songSeconds * sampleRate), totalFrames);
	}

	/** Whether the song has not started yet at {@code songSeconds}. */
	public static boolean inTheFuture(double songSeconds) {
		return songSeconds < 0;
	}
}
