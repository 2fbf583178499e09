/*
 * Covers the radio's pure maths: parsing, formatting and stepping frequencies in tenths of a MHz,
 * signal and static against distance, choosing the strongest matching transmitter, and a playlist
 * clock that loops songs with gaps, announces the next one early, and can pause. The test's
 * Station record is enough to stand in as a transmitter because its components supply the
 * interface's accessors.
 */
package de.pelderix.groovy.logic.reception;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.OptionalInt;

import static org.junit.jupiter.api.Assertions.*;

/** The radio's maths: dial, signal and static, and the station's playlist clock. */
class ReceptionTest {

    /**
     * The record's component accessors satisfy Reception.Transmitter's methods.
     */
    record Station(long id, int frequency, String dimension, double x, double y, double z, double range)
            implements Reception.Transmitter {
    }

    @Test
    void frequencyParsesFormatsAndClamps() {
        // Values are held in tenths: " 91.70 MHz" parses to 917 once the spaces and unit are
        // dropped.
        assertEquals(OptionalInt.of(917), Frequency.parse(" 91.70 MHz"));
        assertEquals(OptionalInt.of(1080), Frequency.parse("108"));
        // These are rejected: a non-zero hundredths digit, values outside the band (200, 87.4),
        // and numbers with a bare dot.
        for (String bad : new String[] {"91.75", "200", "91.", ".5", "87.4"})
            assertTrue(Frequency.parse(bad).isEmpty(), bad);
        assertEquals("108.0", Frequency.format(1080));
        // Stepping clamps to the band: past the top stays at 1080, and 900 − 100 stops at 875.
        assertEquals(1080, Frequency.step(1080, Integer.MAX_VALUE));
        assertEquals(875, Frequency.step(900, -100));
    }

    @Test
    void theStrongestStationIsHeardWithItsStatic() {
        // The signal falls linearly: at 25 of range 100 it is 0.75, and at the range edge it is 0.
        assertEquals(0.75, Reception.signal(25, 100));
        assertEquals(0.0, Reception.signal(100, 100));
        assertEquals(0.6, Reception.staticAmount(0.1), 1e-12);
        assertEquals(96, Reception.range(32, 5, 16, 4));

        Reception.Listener listener = new Reception.Listener("overworld", 0, 0, 0, 917);
        // Station 1 at distance 50 gives 0.5. Station 2 is in another dimension and station 3 is
        // on another frequency. Stations 5 and 4 are both at distance 10 with range 40, giving
        // 0.75, so they tie, and the lower id 4 wins even though it is listed last.
        List<Station> stations = List.of(
                new Station(1, 917, "overworld", 50, 0, 0, 100),
                new Station(2, 917, "nether", 0, 0, 0, 100),
                new Station(3, 999, "overworld", 0, 0, 0, 100),
                new Station(5, 917, "overworld", 0, 10, 0, 40),
                new Station(4, 917, "overworld", 0, 0, 10, 40));
        Reception.Heard<Station> heard = Reception.strongest(stations, listener).orElseThrow();
        // 0.75 beats 0.5; of two equal signals at equal distance the lower id wins.
        assertEquals(4, heard.station().id());
        assertEquals(0.75, heard.signal());
        assertEquals(0.0, heard.staticAmount());
        // A listener in a dimension with no stations hears nothing.
        assertTrue(Reception.strongest(stations, new Reception.Listener("end", 0, 0, 0, 917)).isEmpty());
    }

    @Test
    void thePlaylistLoopsWithGapsLeadAndPause() {
        // Durations convert at 20 ticks a second and round up, so 3.01 s becomes 61. NaN gives the
        // minimum of 1.
        assertEquals(60, Playlist.durationTicks(3.0));
        assertEquals(61, Playlist.durationTicks(3.01));
        assertEquals(1, Playlist.durationTicks(Double.NaN));

        long[] songs = {100, 60};
        Playlist.Clock clock = Playlist.Clock.startingAt(1000);
        // Song 0 plays to tick 100 and its gap to 140; the announcement switches 20 ticks early.
        assertEquals(new Playlist.Position(0, 1000, 1140), Playlist.playing(songs, clock, 1130).orElseThrow());
        assertEquals(new Playlist.Position(1, 1140, 1220), Playlist.announced(songs, clock, 1130).orElseThrow());
        // The second pass.
        assertEquals(new Playlist.Position(0, 1240, 1380), Playlist.playing(songs, clock, 1250).orElseThrow());

        // A 40-tick pause moves the start from 1000 to 1040, so at tick 1100 only 60 ticks have
        // elapsed.
        Playlist.Clock resumed = clock.pause(1060).resume(1100);
        assertEquals(1040, resumed.startTick());
        assertEquals(60, resumed.elapsed(1100));
        // A paused clock never reaches its next change.
        assertEquals(Long.MAX_VALUE, Playlist.playing(songs, clock.pause(1060), 5000).orElseThrow().nextChangeTick());
        assertTrue(Playlist.playing(new long[0], clock, 0).isEmpty());
    }
}
