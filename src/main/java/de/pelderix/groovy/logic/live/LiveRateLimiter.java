/*
 * Lets an action pass at a limited rate by refilling fractional tokens from the gap between game
 * ticks and taking one token on each success. The token count and the last tick seen are shared by
 * every caller of one instance.
 */
package de.pelderix.groovy.logic.live;

import de.pelderix.groovy.logic.reception.Playlist;

/**
 * A token bucket: holds up to {@code maxPerSecond} tokens, starts full and refills at that rate
 * per second of game ticks (20 ticks a second).
 */
public final class LiveRateLimiter {

    private final int maxPerSecond;
    private double tokens;
    private long last = Long.MIN_VALUE;

    public LiveRateLimiter(int maxPerSecond) {
        this.maxPerSecond = maxPerSecond;
        // Starting full lets a burst of maxPerSecond calls pass at once.
        this.tokens = maxPerSecond;
    }

    /**
     * Takes a token if there is one. Synchronized because one bucket may be taken from by more
     * than one thread. A limit of 20 refills one token a tick: an empty bucket holds 5 tokens five
     * ticks later.
     */
    public synchronized boolean tryAcquire(long gameTick) {
        if (gameTick > last) {
            // In doubles, so the first call (from Long.MIN_VALUE) cannot overflow; it stays full.
            tokens = Math.min(maxPerSecond, tokens + ((double) gameTick - last) * maxPerSecond / Playlist.TICKS_PER_SECOND);
        }
        // Set even when the clock went backwards, so refilling resumes from the new tick.
        last = gameTick;
        // A fractional remainder carries over to later calls.
        if (tokens < 1.0) {
            return false;
        }
        tokens -= 1.0;
        return true;
    }
}
