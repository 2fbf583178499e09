/*
 * Game tests that read a running broadcast back through the info layer used by tooltips, computers
 * and the sound engine. Each test builds a station on its own frequency, loads a tape and then
 * compares the tag from BroadcastInfo, its rendered tooltip lines and the nowPlaying map with
 * expected values. The tests then switch the station off or retune the radio and check that
 * everything reports silence. Tooltip lines are compared by translation key through key and keys,
 * so a wording change in the language file does not break them. The last tests cover MHz
 * conversion and the sound registration, reading sounds.json and the English file from the
 * classpath.
 */
package de.pelderix.groovy.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.broadcast.BroadcastSettings;
import de.pelderix.groovy.compat.BroadcastInfo;
import de.pelderix.groovy.radio.RadioBlockEntity;
import de.pelderix.groovy.sound.GroovySounds;
import de.pelderix.groovy.station.StationBlockEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Broadcast seen through the eyes of Jade, computers and the sound engine: a running
 * station tells what it plays (title, author, position, length); a radio tells its
 * signal and the station it hears.
 */
@GameTestHolder("groovy")
@PrefixGameTestTemplate(false)
public final class IntegrationGameTests {
    private IntegrationGameTests() {}

    /**
     * Structure name shared by every test here; with prefixing turned off it is used as given,
     * without the class name in front.
     */
    static final String EMPTY = "empty_3x3";

    /** The translation key of a Jade/tooltip line, or its plain text if it has none. */
    static String key(Component c) {
        // A literal line has no key, so its shown text is returned instead; key and literal text
        // end up in one list that can be compared as strings.
        return c.getContents() instanceof TranslatableContents t ? t.getKey() : c.getString();
    }

    static List<String> keys(List<Component> lines) {
        return lines.stream().map(IntegrationGameTests::key).toList();
    }

    @GameTest(template = EMPTY)
    public static void aStationTellsWhatItPlays(GameTestHelper h) {
        // Prepared before the station is built on the same frequency, so each test works on a
        // frequency no other test in this class uses.
        BroadcastGameTests.freshAir(h, 1071);
        StationBlockEntity station = BroadcastGameTests.station(h, new BlockPos(1, 1, 1), 1071);
        station.apply(1071, "Night Owl FM", station.mode(), true, false);
        station.tapes().setStackInSlot(0,
                BroadcastGameTests.tape(h, BroadcastGameTests.chordSong("Rain on Glass", 120)));

        // Reads the tag that tooltip lines are built from, so the asserts below check the data and
        // the rendered lines separately.
        CompoundTag data = BroadcastInfo.stationData(h.getLevel(), station);
        h.assertValueEqual(data.getInt("frequency"), 1071, "frequency");
        h.assertValueEqual(data.getString("name"), "Night Owl FM", "name");
        h.assertTrue(data.getBoolean("on_air") && !data.getBoolean("live"), "on the air, not live: " + data);
        // BroadcastSettings.range(0) is the expected range when nothing raises it; the test places
        // no mast.
        h.assertValueEqual(data.getInt("range"), BroadcastSettings.range(0), "range without a mast");
        // The song on the air: title and author of the tape.
        h.assertValueEqual(data.getString("title"), "Rain on Glass", "title");
        h.assertValueEqual(data.getString("author"), "Tests", "author");

        // The exact order matters: the second entry is the on/off line that the off-air check
        // below reads with get(1).
        h.assertValueEqual(keys(BroadcastInfo.stationLines(data)), List.of(
                "jade.groovy.station.tuned", "jade.groovy.station.on_air",
                "jade.groovy.station.song_by", "jade.groovy.station.range"), "Jade's lines");

        // What computers see: the frequency in MHz, the position lies in the song.
        Map<String, Object> playing = BroadcastInfo.nowPlaying(h.getLevel(), station).orElseThrow();
        h.assertValueEqual(playing.get("station"), "Night Owl FM", "station");
        // Frequencies are stored in tenths of a MHz, so 1071 comes out as 107.1.
        h.assertValueEqual(playing.get("frequency"), 107.1, "frequency in MHz");
        h.assertValueEqual(playing.get("title"), "Rain on Glass", "title");
        h.assertValueEqual(playing.get("slot"), 1, "the first slot");
        h.assertValueEqual(playing.get("paused"), false, "running");
        h.assertValueEqual(playing.get("live"), false, "not live");
        double length = (Double) playing.get("length");
        double position = (Double) playing.get("position");
        // Length is given in seconds at 20 ticks per second, so a track of 2400 ticks must report
        // exactly 120.0.
        h.assertTrue(length == station.tracks().getFirst().ticks() / 20.0, "the length in seconds: " + length);
        // The position is only bounded, because game ticks pass between setup and this read.
        h.assertTrue(position >= 0 && position <= length, "the position lies in the song: " + position);

        // Off: off the air for Jade, nothing plays, and no song is announced.
        station.setEnabled(false);
        CompoundTag off = BroadcastInfo.stationData(h.getLevel(), station);
        h.assertTrue(!off.getBoolean("on_air") && !off.contains("title"), "switched off: off the air, no song: " + off);
        // Index 1 is the line that read on_air while the station ran.
        h.assertValueEqual(keys(BroadcastInfo.stationLines(off)).get(1), "jade.groovy.station.off_air",
                "Jade says off the air");
        h.assertTrue(BroadcastInfo.nowPlaying(h.getLevel(), station).isEmpty(), "and nothing plays");
        h.succeed();
    }

    @GameTest(template = EMPTY)
    public static void aRadioTellsItsSignal(GameTestHelper h) {
        BroadcastGameTests.freshAir(h, 1072);
        // 1073 is prepared but gets no station, so tuning to it later must find no one
        // broadcasting.
        BroadcastGameTests.freshAir(h, 1073);
        StationBlockEntity station = BroadcastGameTests.station(h, new BlockPos(0, 1, 0), 1072);
        station.apply(1072, "Signal Test", station.mode(), true, false);
        station.tapes().setStackInSlot(0,
                BroadcastGameTests.tape(h, BroadcastGameTests.chordSong("Close By", 120)));
        RadioBlockEntity radio = BroadcastGameTests.radio(h, new BlockPos(2, 1, 2), 1072);

        CompoundTag data = BroadcastInfo.radioData(h.getLevel(), radio);
        // The radio sits at (2,1,2) and the station at (0,1,0), about 2.8 blocks apart, so the
        // tag's signal is a percentage just under 100.
        h.assertTrue(data.getInt("signal") > 90 && data.getInt("signal") <= 100,
                "a few blocks away the signal is near 100: " + data);
        h.assertValueEqual(data.getString("station"), "Signal Test", "the station it hears");

        h.assertValueEqual(keys(BroadcastInfo.radioLines(data)), List.of(
                "jade.groovy.frequency", "jade.groovy.radio.signal_from"), "Jade's lines");

        // The signal for computers: no percent, a fraction of 1, and with it the song.
        double signal = BroadcastInfo.signal(radio);
        h.assertTrue(signal > 0.9 && signal <= 1.0, "the signal for computers, 0 to 1: " + signal);
        Optional<Map<String, Object>> playing = BroadcastInfo.nowPlaying(h.getLevel(), radio);
        h.assertTrue(playing.isPresent() && "Close By".equals(playing.get().get("title")),
                "it plays the station's song: " + playing);

        // A frequency nobody broadcasts on.
        radio.tune(1073, true);
        // The second tooltip line carries the signal state, as in the list checked above.
        h.assertValueEqual(keys(BroadcastInfo.radioLines(BroadcastInfo.radioData(h.getLevel(), radio))).get(1),
                "jade.groovy.radio.no_signal", "nobody on 107.3");
        // The exact comparison with 0 holds only because no station is on 1073.
        h.assertTrue(BroadcastInfo.signal(radio) == 0 && BroadcastInfo.nowPlaying(h.getLevel(), radio).isEmpty(),
                "no signal, nothing plays");

        // Switched off: Jade says so, the signal is 0.
        radio.tune(1072, false);
        h.assertValueEqual(keys(BroadcastInfo.radioLines(BroadcastInfo.radioData(h.getLevel(), radio))).get(1),
                "jade.groovy.radio.off", "switched off");
        h.assertTrue(BroadcastInfo.signal(radio) == 0, "off: signal 0");
        h.succeed();
    }

    @GameTest(template = EMPTY)
    public static void frequenciesInMhz(GameTestHelper h) {
        // Band edges are 87.5 and 108.0 MHz; orElse(-1) turns a rejected value into a mismatch
        // rather than an exception.
        h.assertValueEqual(BroadcastInfo.tenths(91.7).orElse(-1), 917, "91.7");
        h.assertValueEqual(BroadcastInfo.tenths(87.5).orElse(-1), 875, "the bottom of the band");
        h.assertValueEqual(BroadcastInfo.tenths(108.0).orElse(-1), 1080, "the top");
        // Each value fails for a different reason: a hundredth digit, below the band, above it,
        // NaN and infinity.
        for (double off : new double[] {91.75, 87.4, 108.1, Double.NaN, Double.POSITIVE_INFINITY})
            h.assertTrue(BroadcastInfo.tenths(off).isEmpty(), off + " is not on the dial");

        h.assertValueEqual(BroadcastInfo.mhz(917), 91.7, "917 is 91.7 MHz");
        h.succeed();
    }

    @GameTest(template = EMPTY)
    public static void jadeNamesAndTheSoundMufflersSee(GameTestHelper h) {
        // Loaded once and used both for the config names and for the sound subtitle below.
        JsonObject lang = LangGameTests.english(h);
        // Jade names each of its plugins in the config screen.
        for (String uid : BroadcastInfo.JADE_UIDS)
            h.assertTrue(lang.has("config.jade.plugin_groovy." + uid), "Jade's config name for " + uid);

        // The broadcast sound is registered, its id lies outside the ui/music/ambient
        // groups, it streams and has its subtitle.
        h.assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(GroovySounds.BROADCAST_ID),
                "groovy:broadcast is a registered sound event");
        String id = GroovySounds.BROADCAST_ID.toString();
        // The whole namespace:path id is searched, so a group prefix anywhere in it fails.
        for (String forbidden : List.of("ui.", "music.", "ambient."))
            h.assertFalse(id.contains(forbidden), id + " is not hidden by " + forbidden);
        // If the file is missing, assertTrue throws before parsing, and try-with-resources skips
        // closing a null stream.
        try (InputStream in = Groovy.class.getResourceAsStream("/assets/groovy/sounds.json")) {
            h.assertTrue(in != null, "sounds.json is on the classpath");
            JsonObject entry = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject(GroovySounds.BROADCAST_ID.getPath());
            h.assertTrue(entry != null && entry.has("subtitle"), "the broadcast sound has a subtitle: " + entry);
            // Only the first entry of the sound list is required to stream.
            h.assertTrue(entry.getAsJsonArray("sounds").get(0).getAsJsonObject().get("stream").getAsBoolean(),
                    "and streams");
            h.assertTrue(lang.has(entry.get("subtitle").getAsString()), "its subtitle has English");
        } catch (IOException e) {
            // An unchecked exception lets a read error end the test as failed.
            throw new IllegalStateException(e);
        }
        h.succeed();
    }
}
