/*
 * Covers the client-side rules of live play without a server: LiveInstruments lookups and range
 * checks, LiveKeys mapping key codes to pitches under an octave shift, the LiveRateLimiter token
 * bucket, the LiveTiming stamper and clock conversions, and LiveLoudness levels over time. Each
 * test is independent and uses fixed ticks or seconds, so every expected value can be traced by
 * hand.
 */
package de.pelderix.groovy.logic.live;

import de.pelderix.groovy.logic.song.TrackKind;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Live play's rules: keys to notes, the rate cap, stamping and the level. */
class LivePlayTest {

    /**
     * Codes that LiveKeys.shift reads as octave up and octave down; isNoteKey rejects UP.
     */
    private static final int UP = 265;
    private static final int DOWN = 264;

    @Test
    void keysPlayPitchesAndDrumsAsTheLiveScreenShowsThem() {
        int keys = LiveInstruments.indexOf(TrackKind.PITCH, "groovy:keys");
        int kit = LiveInstruments.indexOf(TrackKind.DRUM, "groovy:kit");
        assertEquals("groovy:kit", LiveInstruments.id(kit));
        assertTrue(LiveInstruments.drums(kit) && !LiveInstruments.drums(keys));
        // A track's own instrument the table lacks still plays, on the kind's first instrument.
        assertEquals(kit, LiveInstruments.indexOf(TrackKind.DRUM, "example:drums"));
        // An id of the wrong kind falls back as well, which shows that keys comes first in the
        // pitch table.
        assertEquals(keys, LiveInstruments.indexOf(TrackKind.PITCH, "groovy:kit"));

        int[] lower = LiveKeys.row(false);
        int[] upper = LiveKeys.row(true);
        // Shift 0 spans 48 to 79 over the two rows, each row starting on a C.
        assertEquals(48, LiveKeys.pitch(lower[0], 0, false));
        assertEquals(60, LiveKeys.pitch(upper[0], 0, false));
        assertEquals(79, LiveKeys.pitch(upper[upper.length - 1], 0, false));
        assertEquals(61, LiveKeys.pitch(lower[1], LiveKeys.shift(0, UP), false));
        // However far the octave moves, every key stays playable.
        int high = 0;
        int low = 0;
        // Five shifts in each direction test that the shift is held back before any key would
        // leave the instrument's range.
        for (int i = 0; i < 5; i++) {
            high = LiveKeys.shift(high, UP);
            low = LiveKeys.shift(low, DOWN);
        }
        assertTrue(LiveInstruments.validPitch(keys, LiveKeys.pitch(upper[upper.length - 1], high, false)));
        assertTrue(LiveInstruments.validPitch(keys, LiveKeys.pitch(lower[0], low, false)));
        // The kit: one drum per key of the lower row, whatever the octave.
        for (int slot = 0; slot < 12; slot++)
            assertEquals(slot, LiveKeys.pitch(lower[slot], high, true));
        // On the kit, the upper row plays nothing.
        assertEquals(-1, LiveKeys.pitch(upper[0], 0, true));
        assertTrue(LiveKeys.isNoteKey(upper[3]) && !LiveKeys.isNoteKey(UP));

        assertFalse(LiveInstruments.validPitch(keys, 200));
        // The kit's drums are 0 to 11, so 12 is invalid; instrument 99 is outside the table.
        assertFalse(LiveInstruments.validPitch(kit, 12));
        assertFalse(LiveInstruments.validPitch(99, 60));
        // Velocity is valid from 1 to 100 inclusive.
        assertFalse(LiveInstruments.validVelocity(0) || LiveInstruments.validVelocity(101));
        assertTrue(LiveInstruments.validVelocity(100));
    }

    private static int passed(LiveRateLimiter limiter, long tick, int tries) {
        int n = 0;
        // All tries happen at the same tick, so only tokens already in the bucket pass.
        for (int i = 0; i < tries; i++) if (limiter.tryAcquire(tick)) n++;
        return n;
    }

    @Test
    void aBurstIsCutToTheRateAndRefillsOverTicks() {
        LiveRateLimiter limiter = new LiveRateLimiter(32);
        // A new limiter starts full: 32 of 40 pass.
        assertEquals(32, passed(limiter, 1000, 40));
        // 32 a second is 1.6 a tick: five ticks bring back eight.
        assertEquals(8, passed(limiter, 1005, 20));
        // A long pause fills the bucket, and no further.
        assertEquals(32, passed(limiter, 1200, 40));
    }

    @Test
    void notesAreStampedOntoServerTicksInOrder() {
        // A Stamper keeps state between calls, so these stamps must run in this order.
        LiveTiming.Stamper stamper = new LiveTiming.Stamper();
        // With a delay of 10, client time 100.0 arriving at server tick 100 is stamped 110.0.
        assertEquals(110.0, stamper.stamp(100, 100.0, 10));
        // Strokes a quarter tick apart, arriving a tick late, keep their spacing.
        assertEquals(111.0, stamper.stamp(101, 100.25, 10));
        assertEquals(111.25, stamper.stamp(101, 100.5, 10));
        assertEquals(111.5, stamper.stamp(101, 100.75, 10));
        // A client time far ahead is held to one tick past the delay.
        assertEquals(113.0, stamper.stamp(102, 1e9, 10));
        // From tick 100.5 to tick 110 is 9.5 ticks, and at 0.05 s a tick that is 0.475 s.
        assertEquals(0.475, LiveTiming.secondsUntil(110, 100, 0.5f), 1e-9);
        // 0.5 s after the base time at 48000 Hz is 24000 frames, plus the starting 1000 gives
        // 25000.
        assertEquals(25_000, LiveTiming.frameAt(1_500_000_000L, 1_000_000_000L, 1000, 48_000));
    }

    @Test
    void theLevelRisesWithANoteOnAndFallsAfterItsOff() {
        LiveLoudness loudness = new LiveLoudness();
        loudness.noteOn(7, 10.0, 100);
        // Before its note-on time, the note adds nothing to the level.
        assertEquals(0, loudness.levelAt(9.9));
        assertEquals(9, loudness.levelAt(10.0));
        assertEquals(6, loudness.levelAt(10.3));
        loudness.noteOff(7, 10.3);
        // Half a second after the note-off, the level has fallen to zero.
        assertEquals(0, loudness.levelAt(10.8));
        // A soft note stays quiet.
        loudness.noteOn(8, 20.0, 30);
        // Velocity 30 gives a level of 4, against 9 at velocity 100.
        assertEquals(4, loudness.levelAt(20.0));
    }
}
