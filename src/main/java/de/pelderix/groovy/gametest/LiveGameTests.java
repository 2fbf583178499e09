package de.pelderix.groovy.gametest;

import com.mojang.authlib.GameProfile;

import de.pelderix.groovy.broadcast.BroadcastSync;
import de.pelderix.groovy.live.LiveSessions;
import de.pelderix.groovy.live.LiveSessions.Outcome;
import de.pelderix.groovy.live.LiveSettings;
import de.pelderix.groovy.live.LiveStatus;
import de.pelderix.groovy.logic.live.LiveInstruments;
import de.pelderix.groovy.logic.song.TrackKind;
import de.pelderix.groovy.net.LiveNotePayload;
import de.pelderix.groovy.radio.RadioBlockEntity;
import de.pelderix.groovy.station.StationBlockEntity;
import de.pelderix.groovy.synth.SynthRegistry;
import de.pelderix.groovy.synth.SynthesizerBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Live performance and the band limit: a player at an open synthesizer within the station's
 * range takes the station live and pauses its playlist; notes are stamped a delay ahead; there is
 * one player per synthesizer and at most four performers per station.
 */
@GameTestHolder("groovy")
@PrefixGameTestTemplate(false)
public final class LiveGameTests {
    static final String EMPTY = "empty_3x3";

    private LiveGameTests() {}

    private static final BlockPos STATION = new BlockPos(0, 1, 0);
    /**
     * Every note built in these tests plays this pitched instrument unless given another index.
     */
    private static final int KEYS = LiveInstruments.indexOf(TrackKind.PITCH, "groovy:keys");

    /** A station on a fresh frequency with a tape inserted. */
    private static StationBlockEntity station(GameTestHelper h, int frequency) {
        BroadcastGameTests.freshAir(h, frequency);
        StationBlockEntity station = BroadcastGameTests.station(h, STATION, frequency);
        station.tapes().setStackInSlot(0, BroadcastGameTests.tape(h, BroadcastGameTests.chordSong("Live Test", 120)));
        return station;
    }

    private static SynthesizerBlockEntity synth(GameTestHelper h, BlockPos rel) {
        h.setBlock(rel, SynthRegistry.SYNTHESIZER.get());
        return (SynthesizerBlockEntity) h.getBlockEntity(rel);
    }

    private static FakePlayer performer(GameTestHelper h, SynthesizerBlockEntity synth) {
        UUID id = UUID.randomUUID();
        // The random UUID gives every performer its own profile, so each call yields a separate
        // fake player and the one-player-per-synthesizer and band-limit rules see distinct
        // players.
        FakePlayer p = FakePlayerFactory.get(h.getLevel(), new GameProfile(id, "groovy-live-" + id.toString().substring(0, 8)));
        standAt(p, synth);
        return p;
    }

    private static void standAt(ServerPlayer p, SynthesizerBlockEntity synth) {
        // A block past the synth's edge, within reach; the tests that push the player out
        // move a further ten blocks.
        var at = Vec3.atBottomCenterOf(synth.getBlockPos()).add(1.5, 0, 0);
        p.moveTo(at.x, at.y, at.z);
        // the synth's menu in place stands for the player having it open
        p.containerMenu = new de.pelderix.groovy.synth.SynthesizerMenu(1, p.getInventory(), synth);
    }

    private static LiveNotePayload on(GameTestHelper h, int pitch) {
        // The payload carries the current game time; the relay stamps the note delayTicks ahead of
        // it.
        return new LiveNotePayload(true, pitch, KEYS, 80, h.getLevel().getGameTime());
    }

    private static LiveNotePayload off(GameTestHelper h, int pitch) {
        return new LiveNotePayload(false, pitch, KEYS, 80, h.getLevel().getGameTime());
    }

    private static void stopAll(List<? extends ServerPlayer> players) {
        players.forEach(LiveSessions::stop);
    }

    /** The synth must be in the station's range and the player's reach, open, and the station broadcasting. */
    @GameTest(template = EMPTY)
    public static void outOfRangeIsRefused(GameTestHelper h) {
        StationBlockEntity station = station(h, 1051);
        SynthesizerBlockEntity far = synth(h, STATION.above(10)); // 10 blocks up: outside
        FakePlayer p = performer(h, far);

        var s = LiveSessions.start(p, far.getBlockPos());
        // The refusal reports the range it searched in number.
        h.assertTrue(s.status() == LiveStatus.NO_STATION && s.number() == LiveSettings.stationRange(), "10 blocks off: " + s);

        SynthesizerBlockEntity near = synth(h, new BlockPos(2, 1, 2)); // beside the station, close up
        standAt(p, near);
        // Ten blocks along x from the spot beside the synth, still near the station.
        p.moveTo(p.getX() + 10.0, p.getY(), p.getZ()); // but walk away from the synth itself
        h.assertTrue(LiveSessions.start(p, near.getBlockPos()).status() == LiveStatus.TOO_FAR, "out of the synthesizer's reach");

        standAt(p, near);
        // inventoryMenu is the player's own menu, so no synthesizer counts as open.
        p.containerMenu = p.inventoryMenu; // close the GUI
        h.assertTrue(LiveSessions.start(p, near.getBlockPos()).status() == LiveStatus.TOO_FAR, "the synthesizer isn't open");

        standAt(p, near);
        station.setEnabled(false); // nothing on the air, nothing to go live into
        h.assertTrue(LiveSessions.start(p, near.getBlockPos()).status() == LiveStatus.NO_STATION, "the station is switched off");

        station.setEnabled(true);
        // Stopping in finally keeps a failed assertion from leaving this player registered as live
        // for later tests.
        try {
            h.assertTrue(LiveSessions.start(p, near.getBlockPos()).status() == LiveStatus.LIVE, "in range, open, on the air: live");
            h.assertTrue(LiveSessions.note(p, on(h, 60)).outcome() == Outcome.RELAYED, "a note goes out");
            p.moveTo(p.getX() + 10.0, p.getY(), p.getZ()); // walk away mid-note
            h.assertTrue(LiveSessions.note(p, on(h, 62)).outcome() == Outcome.NOT_LIVE, "walked away: the note is refused");
            h.assertFalse(LiveSessions.isLive(p.getUUID()), "and the set is over");
            h.assertFalse(station.live(), "the station knows");
        } finally {
            LiveSessions.stop(p);
        }
        h.succeed();
    }

    /** At most four performers: the fifth is turned away and the band stays at four. */
    @GameTest(template = EMPTY)
    public static void theFifthPerformerIsRefused(GameTestHelper h) {
        StationBlockEntity station = station(h, 1052);
        BlockPos[] spots = {
            new BlockPos(2, 1, 0), new BlockPos(0, 1, 2), new BlockPos(2, 1, 2), new BlockPos(1, 1, 1), new BlockPos(1, 1, 0)
        };
        List<FakePlayer> band = new ArrayList<>();
        try {
            for (int i = 0; i < 4; i++) {
                FakePlayer p = performer(h, synth(h, spots[i]));
                band.add(p);
                // start takes the absolute position; getBlockPos on the synth gives the same.
                var s = LiveSessions.start(p, h.absolutePos(spots[i]));
                h.assertTrue(s.status() == LiveStatus.LIVE && s.performers() == i + 1, "performer " + (i + 1) + ": " + s);
            }
            h.assertTrue(station.performers() == 4 && station.live(), "four live at the station");

            FakePlayer fifth = performer(h, synth(h, spots[4]));
            band.add(fifth);
            var s = LiveSessions.start(fifth, h.absolutePos(spots[4]));
            // number carries the band limit, four.
            h.assertTrue(s.status() == LiveStatus.BAND_FULL && s.number() == 4, "the fifth: " + s);
            h.assertTrue(station.performers() == 4, "still four");

            // one player per synthesizer, too: someone else taking a synth another plays is refused
            FakePlayer second = performer(h, (SynthesizerBlockEntity) h.getBlockEntity(spots[0]));
            // Added to the band so the finally block stops it too.
            band.add(second);
            h.assertTrue(LiveSessions.start(second, h.absolutePos(spots[0])).status() == LiveStatus.TAKEN,
                "one player per synthesizer");

            // stopping one frees a place: the fifth can come in now
            LiveSessions.stop(band.get(0));
            // The fifth was refused earlier and now gets in, so a refused start leaves nothing
            // behind that would block a later one.
            h.assertTrue(LiveSessions.start(fifth, h.absolutePos(spots[4])).status() == LiveStatus.LIVE,
                "a place came free");
        } finally {
            // This stops everyone, including the player refused as TAKEN and the one already
            // stopped; the zero count checked after shows that stopping a player who isn't live
            // leaves the station's count alone.
            stopAll(band);
        }
        h.assertTrue(station.performers() == 0 && !station.live(), "everyone stopped");
        h.succeed();
    }

    /**
     * Forty notes in one tick: as many as the rate limit allows get through (each stamped the delay
     * ahead), the rest are dropped — and a dropped note has nothing to end.
     */
    @GameTest(template = EMPTY)
    public static void theRateLimitDropsTheExcess(GameTestHelper h) {
        station(h, 1053);
        SynthesizerBlockEntity synth = synth(h, new BlockPos(2, 1, 2));
        FakePlayer p = performer(h, synth);
        try {
            h.assertTrue(LiveSessions.start(p, synth.getBlockPos()).status() == LiveStatus.LIVE, "live");
            long now = h.getLevel().getGameTime();
            int relayed = 0;
            int dropped = 0;
            // Forty note-ons in the same tick, pitches 40 to 79. Pitch 79 must be among the
            // dropped ones, since its off below expects NOT_HELD.
            for (int i = 0; i < 40; i++) {
                var r = LiveSessions.note(p, on(h, 40 + i));
                if (r.outcome() == Outcome.RELAYED) {
                    relayed++;
                    // Every note here is sent in the tick read into now, so a relayed one is
                    // stamped exactly now plus delayTicks.
                    h.assertTrue(r.stamp() == now + de.pelderix.groovy.live.LiveSettings.delayTicks(),
                        "stamped the delay ahead: " + r.stamp());
                } else if (r.outcome() == Outcome.RATE_LIMITED) {
                    dropped++;
                }
            }
            h.assertTrue(relayed == de.pelderix.groovy.live.LiveSettings.maxNotesPerSecond()
                && dropped == 40 - relayed, relayed + " relayed, " + dropped + " dropped");

            // the dropped notes are gone for good: their offs are refused, not played late
            h.assertTrue(LiveSessions.note(p, off(h, 79)).outcome() == Outcome.NOT_HELD, "the dropped note has nothing to end");
            // a played note's off goes out, once
            h.assertTrue(LiveSessions.note(p, off(h, 40)).outcome() == Outcome.RELAYED, "a played note's off goes out");
            // The first off ended the held note, so a second has nothing to end.
            h.assertTrue(LiveSessions.note(p, off(h, 40)).outcome() == Outcome.NOT_HELD, "but only once");

            // invalid notes are never relayed
            h.assertTrue(LiveSessions.note(p, new LiveNotePayload(true, 200, KEYS, 80, now)).outcome() == Outcome.INVALID,
                "a pitch past C8");
            // 99 is past the instrument table's end.
            h.assertTrue(LiveSessions.note(p, new LiveNotePayload(true, 60, 99, 80, now)).outcome() == Outcome.INVALID,
                "an instrument that doesn't exist");
            h.assertTrue(LiveSessions.note(p, new LiveNotePayload(true, 60, KEYS, 0, now)).outcome() == Outcome.INVALID,
                "velocity 0");
            int kit = LiveInstruments.indexOf(TrackKind.DRUM, "groovy:kit");
            // Drum slots run 0 to 11, so 12 is one past the end.
            h.assertTrue(LiveSessions.note(p, new LiveNotePayload(true, 12, kit, 80, now)).outcome() == Outcome.INVALID,
                "the kit has 12 slots");
        } finally {
            LiveSessions.stop(p);
        }
        // Runs only if the try block passed; the player is no longer live.
        h.assertTrue(LiveSessions.note(p, on(h, 60)).outcome() == Outcome.NOT_LIVE, "after stopping, nothing goes out");
        h.succeed();
    }

    /** `live` tracks the set: true with one performer, false once the last leaves or the station stops broadcasting. */
    @GameTest(template = EMPTY)
    public static void liveGoesTrueAndFalse(GameTestHelper h) {
        StationBlockEntity station = station(h, 1054);
        SynthesizerBlockEntity synth = synth(h, new BlockPos(2, 1, 2));
        FakePlayer p = performer(h, synth);
        h.assertFalse(station.live(), "nobody is live yet");
        try {
            LiveSessions.start(p, synth.getBlockPos());
            h.assertTrue(station.live(), "live with one performer");
            h.assertTrue(station.clock().paused(), "and the tapes wait");
            // The update tag sent to clients carries the performer count under "performers".
            h.assertTrue(station.getUpdateTag(h.getLevel().registryAccess()).getInt("performers") == 1,
                "clients are told");

            // no tape, but a band: a radio hears the band while nothing is on the air with songs
            station.tapes().setStackInSlot(0, net.minecraft.world.item.ItemStack.EMPTY);
            h.assertFalse(station.onAir(), "no tape: not on the air with songs");
            h.assertTrue(station.entry().onAir(), "but radios hear the band");
            // Disabling the station ends live while the player's session still exists; it is
            // switched back on so the finally block stops a normal set.
            station.setEnabled(false);
            h.assertFalse(station.live(), "a station that isn't broadcasting is never live");
            station.setEnabled(true);
        } finally {
            LiveSessions.stop(p);
        }
        h.assertFalse(station.live(), "the last one left");
        h.assertFalse(station.entry().onAir(), "no tape, nobody live: silence");
        h.succeed();
    }

    /** The playlist waits while the station is live, and continues at the exact position. */
    @GameTest(template = EMPTY, timeoutTicks = 120)
    public static void thePlaylistPausesAndResumesAtTheSamePosition(GameTestHelper h) {
        StationBlockEntity station = station(h, 1055);
        // at[0] holds the elapsed position when paused, at[1] the tick it resumed.
        long[] at = new long[3];

        h.runAfterDelay(15, () -> {
            long now = h.getLevel().getGameTime();
            // The tape started when the station was placed, so after 15 ticks at least 15 have
            // elapsed.
            at[0] = station.clock().elapsed(now);
            h.assertTrue(at[0] >= 15, "it played for a while first: " + at[0]);
            // Performers are set on the station directly, with no player, to drive the pause and
            // resume alone.
            station.setPerformers(1);
            h.assertTrue(station.live() && station.clock().paused(), "a band: the tapes pause");
            h.assertTrue(station.playing().map(x -> x.paused()).orElse(false), "radios are told it's paused");
        });

        // 40 ticks later, the playlist hasn't moved an instant
        h.runAfterDelay(55, () -> {
            long now = h.getLevel().getGameTime();
            h.assertTrue(station.clock().elapsed(now) == at[0], "40 ticks of a set later, not a tick further: "
                + station.clock().elapsed(now));
            station.setPerformers(0);
            h.assertFalse(station.live() || station.clock().paused(), "the last one left: it runs again");
            h.assertTrue(station.clock().elapsed(now) == at[0], "from the same position");
            at[1] = now;
        });

        // Ten ticks after the resume at 55, elapsed must be the paused position plus exactly those
        // ten ticks.
        h.runAfterDelay(65, () -> {
            long now = h.getLevel().getGameTime();
            h.assertTrue(station.clock().elapsed(now) == at[0] + (now - at[1]), "and on from there");
            // The next change must be a real tick, not Long.MAX_VALUE.
            h.assertTrue(station.playing().map(p -> !p.paused() && p.nextChangeTick() != Long.MAX_VALUE).orElse(false),
                "with its next change ahead");
            h.succeed();
        });
    }

    /** A comparator on a radio beside the station reports the band, then the tapes. */
    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void aRadioComparatorFollowsTheLiveSet(GameTestHelper h) {
        // The rest needs a mock server player, which some runs cannot provide.
        if (de.pelderix.groovy.gametest.GameTestSupport.skipMockServerPlayers(h)) {
            return;
        }
        BroadcastGameTests.freshAir(h, 1059);
        StationBlockEntity station = BroadcastGameTests.station(h, STATION, 1059);
        station.tapes().setStackInSlot(0, BroadcastGameTests.tape(h, BroadcastGameTests.chordSong("Live Comparator", 60)));
        SynthesizerBlockEntity synth = synth(h, new BlockPos(2, 1, 2));
        BlockPos radioRel = new BlockPos(2, 1, 0);
        BlockPos comparatorRel = new BlockPos(2, 1, 1);
        de.pelderix.groovy.radio.RadioBlockEntity radio = BroadcastGameTests.radio(h, radioRel, 1059);
        // A comparator needs solid support below it.
        h.setBlock(comparatorRel.below(), net.minecraft.world.level.block.Blocks.STONE);
        // A diode reads from the side its FACING points to, so facing north it reads the radio at
        // z = 0, one block north of it.
        h.setBlock(comparatorRel, Blocks.COMPARATOR.defaultBlockState()
            .setValue(net.minecraft.world.level.block.ComparatorBlock.FACING, net.minecraft.core.Direction.NORTH));
        h.assertTrue(radio.comparatorCanRead(), "the comparator reads the radio");
        java.util.function.IntSupplier comparator = () ->
            ((net.minecraft.world.level.block.entity.ComparatorBlockEntity) h.getBlockEntity(comparatorRel)).getOutputSignal();

        BlockPos stationAbs = h.absolutePos(STATION);
        // A mock server player sits in the server's player list and has to be removed at the end.
        ServerPlayer p = h.makeMockServerPlayerInLevel();
        standAt(p, synth);
        double[] stamp = new double[1];

        h.startSequence()
            .thenExecute(() -> {
                long now = h.getLevel().getGameTime();
                h.assertTrue(LiveSessions.start(p, synth.getBlockPos()).status() == LiveStatus.LIVE, "live");
                h.assertTrue(station.clock().paused(), "the tapes wait");
                // While live, the level comes from the band alone: zero before any note, rather
                // than the tape's level.
                h.assertTrue(LiveSessions.levelAt(h.getLevel(), stationAbs, now).orElse(-1) == 0,
                    "live, nothing played: 0, not the tape");
                // a soft held note
                var r = LiveSessions.note(p, new LiveNotePayload(true, 60, KEYS, 30, now));
                h.assertTrue(r.outcome() == Outcome.RELAYED, "a soft note goes out: " + r);
                stamp[0] = r.stamp();
            })
            .thenWaitUntil(() -> h.assertTrue(comparator.getAsInt() > 0, "the comparator follows the band"))
            .thenExecute(() -> {
                long now = h.getLevel().getGameTime();
                h.assertTrue(now >= stamp[0], "not before the note's stamp: " + now + " < " + stamp[0]);
                // Velocity 30 keeps the output at 4 or below, well under the tape chord's level
                // waited for later.
                h.assertTrue(radio.output() <= 4, "the soft note, not the tape's chord: " + radio.output());
                h.assertTrue(LiveSessions.note(p, new LiveNotePayload(false, 60, KEYS, 30, now)).outcome()
                    == Outcome.RELAYED, "the note-off");
                LiveSessions.stop(p);
                // nobody live: no live level any more, the tapes play again
                h.assertTrue(LiveSessions.levelAt(h.getLevel(), stationAbs, now).isEmpty(), "nobody live: the tapes again");
                h.assertFalse(station.clock().paused(), "and they play");
            })
            .thenWaitUntil(() -> h.assertTrue(comparator.getAsInt() >= 10,
                "the tape's chord, from where it paused: " + comparator.getAsInt()))
            .thenExecute(() -> h.getLevel().getServer().getPlayerList().remove(p))
            .thenSucceed();
    }

    /**
     * Performers who leave end the set: closing the synthesizer, changing dimension and logging
     * out each stop the session — and the station ends with the band, its tapes playing again.
     */
    @GameTest(template = EMPTY)
    public static void aLogoutEndsLive(GameTestHelper h) {
        if (de.pelderix.groovy.gametest.GameTestSupport.skipMockServerPlayers(h)) {
            return;
        }
        StationBlockEntity station = station(h, 1056);
        SynthesizerBlockEntity synth = synth(h, new BlockPos(2, 1, 2));
        ServerPlayer p = h.makeMockServerPlayerInLevel();
        // Tracks whether the player was already removed, so the finally block doesn't remove it a
        // second time.
        boolean removed = false;
        try {
            standAt(p, synth);
            h.assertTrue(LiveSessions.start(p, synth.getBlockPos()).status() == LiveStatus.LIVE, "live");
            h.assertTrue(LiveSessions.note(p, on(h, 60)).outcome() == Outcome.RELAYED, "a held note");

            // close the synthesizer's menu
            p.containerMenu = p.inventoryMenu;
            // Closing the menu alone does not end the set; the session is only dropped when check
            // runs over the server.
            LiveSessions.check(h.getLevel().getServer());
            h.assertFalse(LiveSessions.isLive(p.getUUID()) || station.live(), "closing the synthesizer ends the set");

            standAt(p, synth);
            LiveSessions.start(p, synth.getBlockPos());
            // The event is built and handed to the handler directly; the player never actually
            // moves, so its position and open menu stay valid for the next start.
            LiveSessions.onChangedDimension(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(
                p, net.minecraft.world.level.Level.OVERWORLD, net.minecraft.world.level.Level.NETHER));
            h.assertFalse(LiveSessions.isLive(p.getUUID()), "a change of dimension ends it");

            // Still positioned at the synth with its menu open, so no new standAt is needed.
            LiveSessions.start(p, synth.getBlockPos());
            h.assertTrue(station.live(), "live again");
            // The assertions follow with no tick in between, so removing the player from the list
            // must end the session and the station's set at once.
            h.getLevel().getServer().getPlayerList().remove(p);
            removed = true;
            // the instant the player leaves: the session is gone, the station ends
            h.assertFalse(LiveSessions.isLive(p.getUUID()), "logged out: the set is over");
            h.assertFalse(station.live(), "and the station is no longer live");
            h.assertFalse(station.clock().paused(), "the tapes play again");
        } finally {
            // A second stop after the logout must leave everything as it is.
            LiveSessions.stop(p);
            if (!removed) {
                h.getLevel().getServer().getPlayerList().remove(p);
            }
        }
        h.succeed();
    }

    /** A performer's audience is the players who hear the station through a radio: tune the radio away, they leave the audience. */
    @GameTest(template = EMPTY)
    public static void notesGoOnlyToPlayersWhoHearTheStation(GameTestHelper h) {
        if (de.pelderix.groovy.gametest.GameTestSupport.skipMockServerPlayers(h)) {
            return;
        }
        station(h, 1057);
        SynthesizerBlockEntity synth = synth(h, new BlockPos(2, 1, 2));
        RadioBlockEntity radio = BroadcastGameTests.radio(h, new BlockPos(2, 1, 0), 1057); // 2 blocks from the station

        ServerPlayer performer = h.makeMockServerPlayerInLevel();
        ServerPlayer listener = h.makeMockServerPlayerInLevel();
        ServerPlayer faraway = h.makeMockServerPlayerInLevel();
        try {
            standAt(performer, synth);
            // Two blocks north of the radio's centre: in range of it.
            var by = radio.center().add(0, 0, -2); // next to the radio: in range
            listener.moveTo(by.x, by.y, by.z);
            // 120 blocks straight up: out of range of any radio.
            faraway.moveTo(by.x, by.y + 120, by.z); // far above: out of range

            h.assertTrue(LiveSessions.start(performer, synth.getBlockPos()).status() == LiveStatus.LIVE, "live");
            var r = LiveSessions.note(performer, on(h, 64));
            h.assertTrue(r.outcome() == Outcome.RELAYED && r.listeners() == 1, "one listener: " + r);
            h.assertTrue(BroadcastSync.hearing(listener, h.absolutePos(STATION)).size() == 1, "the listener hears it through the one radio");
            h.assertTrue(BroadcastSync.hearing(faraway, h.absolutePos(STATION)).isEmpty(), "120 blocks up, no radio");

            radio.tune(1058, true); // tune away: the listener leaves the audience
            // After tuning away, the same performer reaches nobody.
            h.assertTrue(LiveSessions.note(performer, on(h, 67)).listeners() == 0, "the radio tuned away: nobody hears it");
        } finally {
            LiveSessions.stop(performer);
            for (ServerPlayer p : List.of(performer, listener, faraway)) {
                h.getLevel().getServer().getPlayerList().remove(p);
            }
        }
        h.succeed();
    }
}
