package de.pelderix.groovy.gametest;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.broadcast.BroadcastNet;
import de.pelderix.groovy.config.ServerConfig;
import de.pelderix.groovy.live.LiveSessions;
import de.pelderix.groovy.logic.song.Note;
import de.pelderix.groovy.logic.song.Pattern;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongBinary;
import de.pelderix.groovy.logic.song.Track;
import de.pelderix.groovy.logic.song.TrackKind;
import de.pelderix.groovy.net.SaveSongPayload;
import de.pelderix.groovy.net.SongNetwork;
import de.pelderix.groovy.net.TuneRadioPayload;
import de.pelderix.groovy.song.SongSaveReceiver;
import de.pelderix.groovy.song.TapeContents;
import de.pelderix.groovy.synth.SynthRegistry;
import de.pelderix.groovy.synth.SynthesizerBlockEntity;
import de.pelderix.groovy.synth.SynthesizerMenu;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Checks that the advancements are granted by the actions they stand
 * for, and not before: each test first shows the advancement still
 * open, then performs the action and expects it done.
 */
@GameTestHolder("groovy")
@PrefixGameTestTemplate(false)
public final class AdvancementGameTests {
    private AdvancementGameTests() {
    }

    /**
     * An id that is not registered throws instead of returning false, so a misspelled id fails the
     * test rather than passing every "not yet earned" check.
     */
    private static boolean done(GameTestHelper h, ServerPlayer player, String id) {
        var holder = h.getLevel().getServer().getAdvancements()
                .get(Groovy.id(id));
        if (holder == null) {
            throw new IllegalStateException("no advancement groovy:" + id);
        }
        return player.getAdvancements().getOrStartProgress(holder).isDone();
    }

    private static ServerPlayer playerAt(GameTestHelper h, BlockPos rel) {
        var player = h.makeMockServerPlayerInLevel();
        // This is 1.5 blocks past the block's bottom centre along x, so the player stands next to
        // the block rather than inside it. For example, a block at x = 10 puts the player at x =
        // 12.0.
        var at = Vec3.atBottomCenterOf(h.absolutePos(rel))
                .add(1.5, 0, 0);
        player.moveTo(at.x, at.y, at.z, 0, 0);
        return player;
    }

    /** Leave, so the cases do not stack in the one server. */
    private static void leave(GameTestHelper h, ServerPlayer player) {
        h.getLevel().getServer().getPlayerList().remove(player);
    }

    /**
     * Label It: a refused save earns nothing, a save that goes through
     * earns it. Saved through the network call itself, not by granting
     * the trigger by hand.
     */
    @GameTest(template = "empty_3x3")
    public static void labelItComesWithASavedSong(GameTestHelper h) {
        var at = new BlockPos(1, 1, 1);
        var abs = h.absolutePos(at);
        var player = playerAt(h, at);
        // The value is read before the try, so the finally block restores exactly what other tests
        // saw before this one.
        int cooldown = ServerConfig.SONGS_SAVE_COOLDOWN_TICKS.get();
        try {
            // No cooldown in between, so the second save is not held back
            ServerConfig.SONGS_SAVE_COOLDOWN_TICKS.set(0);
            // A stand-in receiver that refuses until opened and keeps nothing
            boolean[] open = {false};
            SongSaveReceiver receiver = new SongSaveReceiver() {
                @Override
                public boolean canSave(ServerPlayer p) {
                    return open[0];
                }

                @Override
                public void onSongSaved(ServerPlayer p, TapeContents tape) {
                }
            };
            // A fresh title on every run
            String title = "a" + UUID.randomUUID()
                    .toString().replace("-", "").substring(0, 20);
            var keys = new Track(TrackKind.PITCH, "groovy:keys", 80,
                    List.of(new Pattern(List.of(
                            new Note(0, 4, 80, List.of(60))))),
                    List.of(1));
            var payload = new SaveSongPayload(abs,
                    SongBinary.encode(new Song(title, "", 120, 4, 0, 1,
                            List.of(keys))));
            // Only the test's own position resolves to the receiver; every other position gets
            // null, so the save cannot land anywhere else.
            SongNetwork.Receivers only = (level, pos) ->
                    pos.equals(abs) ? receiver : null;

            h.assertFalse(SongNetwork.save(player, payload, only).ok(),
                    "the receiver refuses");
            h.assertFalse(done(h, player, "label_it"),
                    "a refused save earns nothing");

            // The anonymous receiver reads open[0] on each call, so flipping it here changes the
            // answer for the second save with the same payload.
            open[0] = true;
            h.assertTrue(SongNetwork.save(player, payload, only).ok(),
                    "the save goes through");
            h.assertTrue(done(h, player, "label_it"), "Label It");
        } finally {
            // This is restored even when an assertion throws, because the config is shared by
            // every test in the server.
            ServerConfig.SONGS_SAVE_COOLDOWN_TICKS.set(cooldown);
            leave(h, player);
        }
        // The test succeeds only after the finally block has run its cleanup.
        h.succeed();
    }

    /** Tuned In: switched on with a station in range on your frequency. */
    @GameTest(template = "empty_3x3")
    public static void tunedInNeedsAStationInRange(GameTestHelper h) {
        BroadcastGameTests.freshAir(h, 1077);
        BroadcastGameTests.freshAir(h, 1078);
        var station = BroadcastGameTests.station(h, new BlockPos(0, 1, 0), 1077);
        station.tapes().setStackInSlot(0, BroadcastGameTests.tape(h,
                BroadcastGameTests.chordSong("Tuned In", 120)));
        var rel = new BlockPos(2, 1, 2);
        BroadcastGameTests.radio(h, rel, 1078);
        var player = playerAt(h, rel);
        try {
            // 107.8, no station on it: nothing heard, nothing earned
            h.assertTrue(BroadcastNet.tuneRadio(player,
                            new TuneRadioPayload(h.absolutePos(rel), 1078, true)),
                    "tuned to 107.8");
            // A radio switched on but hearing nothing must not count; the station is on 107.7, not
            // 107.8.
            h.assertFalse(done(h, player, "tuned_in"),
                    "nothing on 107.8: nothing earned");

            // 107.7, the station: switched off, still nothing
            h.assertTrue(BroadcastNet.tuneRadio(player,
                            new TuneRadioPayload(h.absolutePos(rel), 1077, false)),
                    "tuned to 107.7, off");
            h.assertFalse(done(h, player, "tuned_in"),
                    "a radio switched off hears nothing");

            // 107.7, on: the station is in range and speaking
            h.assertTrue(BroadcastNet.tuneRadio(player,
                            new TuneRadioPayload(h.absolutePos(rel), 1077, true)),
                    "tuned to 107.7, on");
            h.assertTrue(done(h, player, "tuned_in"), "Tuned In");
        } finally {
            leave(h, player);
        }
        h.succeed();
    }

    /** On Air: the first live set. */
    @GameTest(template = "empty_3x3")
    public static void onAirComesWithALiveSet(GameTestHelper h) {
        // A station on 107.9 with a song, for the live set to go out on
        BroadcastGameTests.freshAir(h, 1079);
        var station = BroadcastGameTests.station(h, new BlockPos(0, 1, 0), 1079);
        station.tapes().setStackInSlot(0, BroadcastGameTests.tape(h,
                BroadcastGameTests.chordSong("On Air", 120)));

        var rel = new BlockPos(2, 1, 2);
        h.setBlock(rel, SynthRegistry.SYNTHESIZER.get());
        var synth = (SynthesizerBlockEntity) h.getBlockEntity(rel);
        var player = playerAt(h, rel);
        // Open at the synthesizer, so the live key has its menu
        player.containerMenu = new SynthesizerMenu(1,
                player.getInventory(), synth);
        try {
            // The advancement is checked before the session starts, so an advancement granted
            // merely by opening the menu would fail here.
            h.assertFalse(done(h, player, "on_air"), "not before the set");
            LiveSessions.start(player, synth.getBlockPos());
            h.assertTrue(station.live(), "the player is live");
            h.assertTrue(done(h, player, "on_air"), "On Air");
        } finally {
            // The session is ended before the player leaves, even if an assertion has failed, so
            // no live set carries over into later tests.
            LiveSessions.stop(player);
            leave(h, player);
        }
        h.succeed();
    }
}
