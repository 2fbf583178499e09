/*
 * Checks Timeline's step times under swing, its sample offsets and total duration, and the
 * loudness it reports as a note strikes, holds and is released.
 */
package de.pelderix.groovy.logic.song;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Timing with swing, and the loudness a comparator reads, from the Timeline's worked values. */
class TimelineTest {

    @Test
    void swingDelaysOddStepsAndLoudnessDecays() {
        // One pitch at full velocity and volume, four steps (0.5 s at 120 BPM) from step 0.
        Track track = new Track(TrackKind.PITCH, "groovy:keys", 100,
                List.of(new Pattern(List.of(new Note(0, 4, 100, List.of(60))))), List.of(1, 0));
        // With swing at 50 over two bars, only bar 0 plays the pattern; bar 1 is silent.
        Timeline timeline = new Timeline(new Song("T", "", 120, 4, 50, 2, List.of(track)));

        // A step at 120 BPM is 0.125 s, and swing 50 pushes odd step 1 by half a step, to 0.1875
        // s.
        assertEquals(0.1875, timeline.timeOfStep(1), 1e-12);
        // 0.1875 s × 48000 = 9000 samples.
        assertEquals(9000, timeline.sampleOfStep(1, 48000));
        // Two bars of four beats at 0.5 s a beat last 4.0 s.
        assertEquals(4.0, timeline.durationSeconds(), 1e-12);

        assertEquals(9, timeline.loudnessAt(0.0));
        // Half the strike after one hold half-life.
        assertEquals(6, timeline.loudnessAt(0.3));
        // Released at 0.5 s, then halved again within 0.075 s.
        assertEquals(2, timeline.loudnessAt(0.575));
        assertEquals(0, timeline.loudnessAt(2.0));
    }
}
