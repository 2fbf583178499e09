/*
 * Game tests that build stations, radios and antenna masts in a test structure, then check what a
 * radio hears, how a station's playlist, lamp, mast and redstone mode behave, and who may change a
 * station. The static helpers at the top prepare each test. chordSong and tape turn a song into a
 * recorded tape stored in the server's song library. station and radio place a block, call onLoad,
 * and only then set the frequency or tune. The tests then check results through reception(), the
 * level's StationIndex, comparator signals and BroadcastSync payloads. The StationIndex belongs to
 * the level, not to one test, so most tests clear their own frequency with freshAir before they
 * place anything.
 */
package de.pelderix.groovy.gametest;

import com.mojang.authlib.GameProfile;

import de.pelderix.groovy.broadcast.BroadcastNet;
import de.pelderix.groovy.broadcast.BroadcastRegistry;
import de.pelderix.groovy.broadcast.BroadcastSettings;
import de.pelderix.groovy.broadcast.BroadcastSync;
import de.pelderix.groovy.datagen.GroovyDataGen;
import de.pelderix.groovy.logic.reception.Playlist;
import de.pelderix.groovy.logic.reception.Reception;
import de.pelderix.groovy.logic.song.Note;
import de.pelderix.groovy.logic.song.Pattern;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.Track;
import de.pelderix.groovy.logic.song.TrackKind;
import de.pelderix.groovy.net.StationSettingsPayload;
import de.pelderix.groovy.net.StationStatePayload;
import de.pelderix.groovy.radio.RadioBlockEntity;
import de.pelderix.groovy.song.SongLibrary;
import de.pelderix.groovy.song.SongRegistry;
import de.pelderix.groovy.song.TapeContents;
import de.pelderix.groovy.station.AntennaMastBlock;
import de.pelderix.groovy.station.RedstoneMode;
import de.pelderix.groovy.station.StationBlock;
import de.pelderix.groovy.station.StationBlockEntity;
import de.pelderix.groovy.station.StationIndex;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.entity.ComparatorBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * The broadcast and reception pipeline on a real level: a station goes on the air from its tapes,
 * a radio in range hears it through the {@code StationIndex}, a broken station drops its tapes,
 * and only the owner may change a station.
 */
@GameTestHolder("groovy")
@PrefixGameTestTemplate(false)
public final class BroadcastGameTests {

    /**
     * EMPTY is the structure template every test here names. FAR holds the same text as the batch
     * string given to rangeEndsAndAMastExtendsIt.
     */
    static final String EMPTY = "empty_3x3";
    static final String FAR = "broadcast_far";

    /**
     * Only static helpers and tests live here, so the class is never instantiated.
     */
    private BroadcastGameTests() {
    }

    /** A one-track song holding a single four-note chord for 16 steps. */
    static Song chordSong(String title, int bpm) {
        // The pattern holds one note carrying four pitches at once, which is what makes it a chord
        // rather than a melody.
        Pattern chord = new Pattern(List.of(
                new Note(0, 16, 100, List.of(60, 64, 67, 72))));
        Track keys = new Track(TrackKind.PITCH, "groovy:keys", 100,
                List.of(chord), List.of(1));
        // Only the title and the tempo vary between callers. thePlaylistAdvancesByTimeAlone uses
        // 300 BPM to get a 16-tick track, and aRadioComparatorFollowsTheMusic uses 60 BPM.
        return new Song(title, "Tests", bpm, 4, 0, 1, List.of(keys));
    }

    static ItemStack tape(GameTestHelper h, Song song) {
        // The song is stored in the server-wide library first, because the tape carries the id the
        // library hands back, not the song alone.
        SongLibrary.StoreResult stored = SongLibrary.of(h.getLevel().getServer()).store(null, song);
        // A refused song fails the test at once, instead of leaving a tape that would later be
        // rejected by the station's slots for having no song.
        if (!stored.ok()) {
            throw new IllegalStateException("test song refused: " + stored.error());
        }
        ItemStack stack = new ItemStack(SongRegistry.TAPE.get());
        // The orElseThrow calls depend on an accepted result carrying both an id and the stored
        // song.
        stack.set(SongRegistry.TAPE_CONTENTS.get(),
                TapeContents.of(stored.id().orElseThrow(), stored.song().orElseThrow()));
        return stack;
    }

    static StationIndex index(GameTestHelper h) {
        // One index serves the whole level, so entries from other tests run in the same level are
        // visible here unless their frequency has been cleared.
        return StationIndex.of(h.getLevel());
    }

    /** Removes every station on the frequency from the index. */
    static void freshAir(GameTestHelper h, int frequency) {
        // Each test uses its own frequency number and clears it first. A station left over from an
        // earlier test on that frequency could otherwise win the reception or show up in the sync.
        index(h).clearFrequency(frequency);
    }

    /** Places a station and sets its frequency. */
    static StationBlockEntity station(GameTestHelper h, BlockPos rel, int frequency) {
        h.setBlock(rel, BroadcastRegistry.STATION.get());
        // The cast relies on the station block creating a StationBlockEntity at the position just
        // set.
        StationBlockEntity station = (StationBlockEntity) h.getBlockEntity(rel);
        // onLoad runs before the frequency is set, so the set-up it does comes first.
        // theStationIsLitWhileOnTheAir relies on it again to relight a dark lamp.
        station.onLoad();
        station.setFrequency(frequency);
        return station;
    }

    static RadioBlockEntity radio(GameTestHelper h, BlockPos rel, int frequency) {
        h.setBlock(rel, BroadcastRegistry.RADIO.get());
        RadioBlockEntity radio = (RadioBlockEntity) h.getBlockEntity(rel);
        // As with the station, onLoad comes before the tune, so the radio's own set-up cannot
        // overwrite the frequency.
        radio.onLoad();
        // The second argument switches the radio on; later tests pass false to switch it off.
        radio.tune(frequency, true);
        return radio;
    }

    static FakePlayer fakePlayer(GameTestHelper h, UUID uuid) {
        // The name is built from the first eight characters of the UUID, so fake players made from
        // different UUIDs get different names. Passing an existing player's UUID gives a fake
        // player with that same UUID.
        return FakePlayerFactory.get(h.getLevel(),
                new GameProfile(uuid, "groovy-test-" + uuid.toString().substring(0, 8)));
    }

    /** A radio hears the station on its frequency, and a radio on another frequency hears nothing. */
    @GameTest(template = EMPTY)
    public static void aRadioInRangeHearsItsStation(GameTestHelper h) {
        // Both frequencies used below are cleared, so the second radio's silence cannot come from
        // a leftover station.
        freshAir(h, 1001);
        freshAir(h, 1002);
        // The station at (0,1,0) and the radio at (2,1,2) are about 2.83 blocks apart, centre to
        // centre. With the base range of 96 that gives a signal near 1 - 2.83 / 96, about 0.97,
        // well above the 0.9 checked.
        StationBlockEntity station = station(h, new BlockPos(0, 1, 0), 1001);
        station.tapes().setStackInSlot(0, tape(h, chordSong("In Range", 120)));
        RadioBlockEntity radio = radio(h, new BlockPos(2, 1, 2), 1001);
        RadioBlockEntity other = radio(h, new BlockPos(0, 1, 2), 1002);

        // reception() finds the station through the index rather than by searching nearby blocks,
        // which is what the following checks rely on.
        Optional<Reception.Heard<StationIndex.Candidate>> heard = radio.reception();
        h.assertTrue(heard.isPresent() && heard.get().station().id() == station.stationId(),
                "the radio hears its station: " + heard);
        h.assertTrue(heard.get().signal() > 0.9,
                "a few blocks away the signal is near 1: " + heard.get().signal());

        long now = h.getLevel().getGameTime();
        // stateOf takes the current game time, so the payload describes what the station is
        // playing at this tick.
        Optional<StationStatePayload> state = BroadcastSync.stateOf(radio, now);
        // The payload names the song by the hex form of the first track's song id.
        h.assertTrue(state.isPresent()
                        && state.get().songId().equals(
                                station.tracks().getFirst().song().hex()),
                "it plays the tape: " + state);

        // Nothing was registered on 1002, so the second radio has no candidate.
        h.assertTrue(other.reception().isEmpty(), "another frequency hears nothing");
        h.succeed();
    }

    /**
     * Without a mast a station reaches its base range and no further; one antenna segment
     * extends it. Checked against the default ranges, 96 and 128 with a segment.
     */
    @GameTest(template = EMPTY, batch = "broadcast_far")
    public static void rangeEndsAndAMastExtendsIt(GameTestHelper h) {
        freshAir(h, 1003);
        BlockPos rel = new BlockPos(1, 1, 1);
        StationBlockEntity station = station(h, rel, 1003);
        station.tapes().setStackInSlot(0, tape(h, chordSong("Far Away", 120)));
        // The radio sits 110 blocks straight above the station, outside the test structure. It is
        // placed through the level with an absolute position instead of through the helper.
        BlockPos high = h.absolutePos(rel).above(110);
        h.getLevel().setBlockAndUpdate(high, BroadcastRegistry.RADIO.get().defaultBlockState());
        // The finally block removes that far radio even when an assertion fails, so no radio is
        // left above the structure.
        try {
            RadioBlockEntity radio = (RadioBlockEntity) h.getLevel().getBlockEntity(high);
            radio.onLoad();
            radio.tune(1003, true);

            // range takes the number of mast segments; the next assertion pins the defaults the
            // rest of this test's arithmetic depends on.
            int base = BroadcastSettings.range(0);
            int plus = BroadcastSettings.range(1);
            h.assertTrue(base == 96 && plus == 128, "default ranges: 96, 128 with a segment");

            // Both blocks share x and z, so the distance is exactly 110, past the base range of
            // 96.
            h.assertTrue(radio.reception().isEmpty(),
                    "110 blocks is past " + base);

            // The mast goes straight onto the station. The segment count and the index entry are
            // read right after placing it, so the station must recount during the block update
            // itself.
            h.setBlock(rel.above(), BroadcastRegistry.ANTENNA_MAST.get());
            h.assertTrue(station.segments() == 1, "one segment counted: " + station.segments());
            h.assertTrue(index(h).get(station.getBlockPos())
                    .map(StationIndex.Entry::segments).orElse(-1) == 1,
                    "the index knows the mast");

            Optional<Reception.Heard<StationIndex.Candidate>> heard = radio.reception();
            h.assertTrue(heard.isPresent(),
                    "with the mast, 110 is inside " + plus);
            // With one segment, 1 - 110 / 128 = 0.140625. The distance is exact, so the check can
            // use a tight tolerance of 1e-9.
            double expected = 1.0 - 110.0 / plus;
            h.assertTrue(Math.abs(heard.get().signal() - expected) < 1e-9,
                    "signal 1 - 110/" + plus + ": " + heard.get().signal());

            // Breaking the mast must bring the count back to 0 and put the radio out of range
            // again, without any further call.
            h.destroyBlock(rel.above());
            h.assertTrue(station.segments() == 0 && radio.reception().isEmpty(),
                    "the mast gone, the radio is out of range again");
        } finally {
            h.getLevel().setBlockAndUpdate(high, Blocks.AIR.defaultBlockState());
        }
        h.succeed();
    }

    /** The stronger station wins, and the lower id wins a tie. */
    @GameTest(template = EMPTY)
    public static void theStrongestStationWins(GameTestHelper h) {
        // Station a at (0,1,0) and station b at (2,1,2) are each exactly 2 blocks from the radio
        // at (0,1,2), so their signals tie.
        freshAir(h, 1005);
        StationBlockEntity a = station(h, new BlockPos(0, 1, 0), 1005);
        StationBlockEntity b = station(h, new BlockPos(2, 1, 2), 1005);
        a.tapes().setStackInSlot(0, tape(h, chordSong("Station A", 120)));
        b.tapes().setStackInSlot(0, tape(h, chordSong("Station B", 120)));
        RadioBlockEntity radio = radio(h, new BlockPos(0, 1, 2), 1005);

        // a was placed first, and the ids rise in placement order, so a holds the lower id.
        h.assertTrue(a.stationId() < b.stationId(),
                "ids go up: " + a.stationId() + ", " + b.stationId());
        h.assertTrue(radio.reception()
                        .map(r -> r.station().id()).orElse(-1L) == a.stationId(),
                "a tie goes to the lower id");

        // A mast on b raises b's range to 128. Its signal becomes 1 - 2 / 128 ≈ 0.984 against a's
        // 1 - 2 / 96 ≈ 0.979, so b now wins outright.
        h.setBlock(new BlockPos(2, 2, 2), BroadcastRegistry.ANTENNA_MAST.get());
        h.assertTrue(radio.reception()
                        .map(r -> r.station().id()).orElse(-1L) == b.stationId(),
                "with a mast, b is stronger");
        h.succeed();
    }

    /** An entry whose block is gone is dropped the moment a reception looks at it. */
    @GameTest(template = EMPTY)
    public static void aStaleEntryIsDropped(GameTestHelper h) {
        freshAir(h, 1006);
        // The entry is put into the index by hand at a position where no station block exists.
        BlockPos ghost = h.absolutePos(new BlockPos(2, 1, 2));
        // The entry still refers to a real library song, so the only thing wrong with it is the
        // missing block.
        index(h).put(new StationIndex.Entry(index(h).newId(), ghost, 1006, "Ghost",
                0, true, Playlist.Clock.startingAt(0L), List.of(new StationIndex.Track(0,
                        SongLibrary.of(h.getLevel().getServer())
                                .store(null, chordSong("Ghost", 120)).id().orElseThrow(),
                        16L))));

        RadioBlockEntity radio = radio(h, new BlockPos(0, 1, 0), 1006);
        // The radio 2 blocks away would hear this entry if the block were not checked.
        h.assertTrue(radio.reception().isEmpty(), "no block, no station");
        // The same reception call also removes the entry from the index, not only skips it.
        h.assertTrue(index(h).get(ghost).isEmpty(), "and the entry is gone");
        h.succeed();
    }

    /** Solidity, blast resistance, pistons and the protection tags. */
    @GameTest(template = EMPTY)
    public static void theStationIsProtected(GameTestHelper h) {
        var state = BroadcastRegistry.STATION.get().defaultBlockState();
        // Each check reads the registered block or its default state directly; no block is placed.
        h.assertTrue(state.isSolid(), "solid: fluids can't replace it");
        h.assertTrue(state.getPistonPushReaction() == PushReaction.BLOCK,
                "pistons and contraptions leave it");
        // The resistance has to be at least 1200.
        h.assertTrue(BroadcastRegistry.STATION.get().getExplosionResistance() >= 1200.0F,
                "blast-proof");
        h.assertTrue(state.is(GroovyDataGen.HOLDS_VALUE)
                        && state.is(BlockTags.WITHER_IMMUNE)
                        && state.is(BlockTags.DRAGON_IMMUNE)
                        && state.is(GroovyDataGen.CREATE_NON_BREAKABLE),
                "in the holds_value tags");
        h.succeed();
    }

    /** Breaking a station drops it and both tapes once each, and removes it from the index. */
    @GameTest(template = EMPTY)
    public static void aBrokenStationDropsItsTapesAndLeavesTheIndex(GameTestHelper h) {
        // Tapes in slots 0 and 3 show that non-adjacent slots are dropped too.
        freshAir(h, 1007);
        BlockPos rel = new BlockPos(1, 1, 1);
        StationBlockEntity station = station(h, rel, 1007);
        station.tapes().setStackInSlot(0, tape(h, chordSong("Broken One", 120)));
        station.tapes().setStackInSlot(3, tape(h, chordSong("Broken Two", 120)));
        RadioBlockEntity radio = radio(h, new BlockPos(0, 1, 0), 1007);
        h.assertTrue(radio.reception().isPresent(), "heard before");

        // destroyBlock with true drops the items, so the station's own removal path must spill its
        // inventory.
        h.getLevel().destroyBlock(h.absolutePos(rel), true);
        // Exactly 2 tapes and exactly 1 station item means nothing was dropped twice.
        h.assertTrue(GameTestSupport.countDrops(h, rel, SongRegistry.TAPE.get()) == 2,
                "both tapes drop, once each");
        h.assertTrue(GameTestSupport.countDrops(h, rel, BroadcastRegistry.STATION_ITEM.get()) == 1,
                "the station drops itself");
        // Breaking the block must remove the index entry itself, not leave it for a later
        // reception to clean up as in aStaleEntryIsDropped.
        h.assertTrue(index(h).get(h.absolutePos(rel)).isEmpty(), "gone from the index");
        h.assertTrue(radio.reception().isEmpty(), "silent after");
        h.succeed();
    }

    /**
     * The slots take only recorded tapes, and an item handler is offered from outside only
     * once automation is switched on.
     */
    @GameTest(template = EMPTY)
    public static void slotsTakeTapesAndHoppersWaitForTheOwner(GameTestHelper h) {
        // No reception is checked here, so the frequency is not cleared first.
        BlockPos rel = new BlockPos(1, 1, 1);
        StationBlockEntity station = station(h, rel, 1008);
        // Slot validity is checked without inserting anything, through the same handler the slots
        // use.
        h.assertFalse(station.tapes().isItemValid(
                        0, new ItemStack(SongRegistry.BLANK_TAPE.get())),
                "a blank tape doesn't go in");
        h.assertFalse(station.tapes().isItemValid(
                        0, new ItemStack(SongRegistry.TAPE.get())),
                "a tape without a song doesn't either");
        h.assertTrue(station.tapes().isItemValid(0, tape(h, chordSong("Slot Test", 120))),
                "a recorded tape does");

        BlockPos abs = h.absolutePos(rel);
        // A freshly placed station offers no inventory from outside.
        h.assertTrue(h.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, abs, Direction.UP) == null,
                "closed by default: no handler");
        // The current frequency, name, mode and enabled flag are passed back unchanged, so only
        // the last argument, automation, changes.
        station.apply(station.frequency(), station.name(), station.mode(), station.enabled(), true);
        // The handler is looked up again after apply, so the capability must reflect the new
        // setting at once.
        IItemHandler handler = h.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, abs, Direction.UP);
        h.assertTrue(handler != null && handler.getSlots() == 6, "opened: 6 slots");

        // With simulate false the dirt would really be inserted. A returned count of 1 means the
        // whole stack came back and none of it was taken.
        h.assertTrue(handler.insertItem(0, new ItemStack(Items.DIRT), false).getCount() == 1,
                "dirt is refused");
        h.succeed();
    }

    /**
     * A station is changed only by its owner: the first claim wins, a stranger gets no screen,
     * and a fake player may do nothing, not even with the owner's UUID.
     */
    @GameTest(template = EMPTY)
    public static void onlyTheOwnerChangesAStation(GameTestHelper h) {
        StationBlockEntity station = station(h, new BlockPos(1, 1, 1), 1010);
        Player owner = h.makeMockPlayer(GameType.SURVIVAL);
        Player stranger = h.makeMockPlayer(GameType.SURVIVAL);

        // Claiming is done directly on the block entity here, not through placement.
        station.claim(owner);
        h.assertTrue(owner.getUUID().equals(station.owner()), "the first claim sets the owner");
        station.claim(stranger);
        h.assertTrue(owner.getUUID().equals(station.owner()), "a second claim changes nothing");
        h.assertTrue(station.canChange(owner), "the owner may");
        h.assertFalse(station.canChange(stranger), "a stranger may not");

        // The fake player shares the owner's UUID, so canChange must reject it for being fake, not
        // by comparing UUIDs.
        FakePlayer fake = fakePlayer(h, owner.getUUID());
        h.assertFalse(station.canChange(fake), "a fake player with the owner's UUID may not");

        // A station claimed by a fake player stays unowned.
        StationBlockEntity placedByMachine = station(h, new BlockPos(0, 1, 0), 1012);
        placedByMachine.claim(fakePlayer(h, UUID.randomUUID()));
        h.assertTrue(placedByMachine.owner() == null, "a fake player owns nothing");
        // The owner of another station is refused on this unowned one as well.
        h.assertFalse(placedByMachine.canChange(owner), "an unowned station is for operators only");

        BlockPos abs = h.absolutePos(new BlockPos(1, 1, 1));
        // The hit lands on the station's top face centre, the way a right-click from above would.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(abs), Direction.UP, abs, false);
        // An empty hand makes the interaction go through useWithoutItem, the path for opening a
        // screen.
        stranger.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        h.getBlockState(new BlockPos(1, 1, 1)).useWithoutItem(h.getLevel(), stranger, hit);
        // A player with no screen open still has their inventory menu as the container menu, so
        // equality means no screen opened.
        h.assertTrue(stranger.containerMenu == stranger.inventoryMenu,
                "no screen for a stranger");

        // The settings payload is checked on the server as well.
        h.assertTrue(!BroadcastNet.applyStationSettings(fake,
                        new StationSettingsPayload(abs, 1020, "Pirate",
                                0, true, true)),
                "the settings payload refuses a fake player");
        h.assertTrue(station.frequency() == 1010 && !station.automation(), "nothing changed");
        h.succeed();
    }

    /**
     * The settings payload is checked on the server: only the owner, within reach, with a
     * frequency on the dial and a known redstone mode, changes the station.
     */
    @GameTest(template = EMPTY)
    public static void theSettingsPayloadChecksTheOwner(GameTestHelper h) {
        // Without mock server players this test returns early and checks nothing.
        if (GameTestSupport.skipMockServerPlayers(h)) {
            return;
        }
        BlockPos rel = new BlockPos(1, 1, 1);
        BlockPos abs = h.absolutePos(rel);
        StationBlockEntity station = station(h, rel, 1014);
        // These are real server players placed in the level, not plain mock players, because the
        // payload checks need their positions.
        ServerPlayer owner = h.makeMockServerPlayerInLevel();
        ServerPlayer stranger = h.makeMockServerPlayerInLevel();
        try {
            // Both players stand 1.5 blocks from the station's centre, inside reach. Later the
            // owner moves 40 blocks away to leave it.
            Vec3 by = Vec3.atCenterOf(abs).add(1.5, 0, 0);
            owner.moveTo(by.x, by.y, by.z);
            stranger.moveTo(by.x, by.y, by.z);
            station.claim(owner);
            // The stranger stands within reach, so ownership alone is what refuses them.
            h.assertFalse(BroadcastNet.applyStationSettings(stranger,
                            new StationSettingsPayload(abs, 1016, "Pirate",
                                    1, true, false)),
                    "a stranger is refused");
            h.assertTrue(station.frequency() == 1014 && station.name().isEmpty(),
                    "nothing changed");

            // The name contains a newline and a section sign. The expected result shows the
            // newline becoming a space and the section sign being removed, leaving "Night Owl FMc
            // and more", which is then cut to 16 characters.
            h.assertTrue(BroadcastNet.applyStationSettings(owner,
                            new StationSettingsPayload(abs, 1016, "Night\nOwl FM\u00a7c and more",
                                    2, true, false)),
                    "the owner may");
            h.assertTrue(station.frequency() == 1016
                            && station.mode() == RedstoneMode.OFF_WHILE_POWERED,
                    "applied: " + station.frequency());
            // Counting: "Night" (5), space (6), "Owl" (9), space (10), "FM" (12), "c" (13), space
            // (14), "an" (16).
            h.assertTrue(station.name().equals("Night Owl FMc an"),
                    "the name is cleaned and cut to 16: '" + station.name() + "'");

            // 2000 lies off the dial, so the whole payload is refused, not clamped.
            h.assertFalse(BroadcastNet.applyStationSettings(owner,
                            new StationSettingsPayload(abs, 2000, "", 0, true, false)),
                    "a frequency off the dial is refused");
            h.assertFalse(BroadcastNet.applyStationSettings(owner,
                            new StationSettingsPayload(abs, 1016, "", 7, true, false)),
                    "an unknown redstone mode is refused");
            // 40 blocks east puts the owner out of reach; ownership still holds, so distance alone
            // is the cause of the refusal.
            owner.moveTo(by.x + 40, by.y, by.z);
            h.assertFalse(BroadcastNet.applyStationSettings(owner,
                            new StationSettingsPayload(abs, 1018, "", 0, true, false)),
                    "out of reach is refused");
            // The message shows the frequency 1016 as 101.6; none of the three refused payloads
            // may have changed it.
            h.assertTrue(station.frequency() == 1016, "still 101.6");
        } finally {
            // Mock server players join the server's player list, so both are removed even if an
            // assertion fails.
            h.getLevel().getServer().getPlayerList().remove(owner);
            h.getLevel().getServer().getPlayerList().remove(stranger);
        }
        h.succeed();
    }

    /** Uses the item from the player's main hand on top of the given block. */
    static void placeOnTop(GameTestHelper h, Player player, Item item, BlockPos onRel) {
        BlockPos on = h.absolutePos(onRel);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        // The hit point is half a block above the block's centre, on its top face, so the item is
        // placed in the space above onRel.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(on).add(0, 0.5, 0), Direction.UP, on, false);
        // consumesAction fails the test if placement was refused, rather than letting a later
        // state read fail with a less clear message.
        h.assertTrue(player.getMainHandItem()
                .useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit))
                .consumesAction(), "placed on " + onRel);
    }

    static boolean lit(GameTestHelper h, BlockPos rel) {
        // getValue throws if the block at rel has no LIT property, so this is only called on
        // station positions.
        return h.getBlockState(rel).getValue(StationBlock.LIT);
    }

    static boolean top(GameTestHelper h, BlockPos rel) {
        // Reads the mast's TOP flag, which marks the segment with the lamp and tip.
        return h.getBlockState(rel).getValue(AntennaMastBlock.TOP);
    }

    /** The front faces the player who placed the station, in every horizontal direction. */
    @GameTest(template = EMPTY)
    public static void theStationFacesWhoPlacedIt(GameTestHelper h) {
        var player = h.makeMockPlayer(GameType.SURVIVAL);
        // Four separate floors, one for each of the four horizontal directions the loop visits,
        // indexed by i.
        BlockPos[] spots = {
                new BlockPos(0, 0, 0), new BlockPos(2, 0, 0),
                new BlockPos(0, 0, 2), new BlockPos(2, 0, 2)
        };
        int i = 0;
        for (Direction looking : Direction.Plane.HORIZONTAL) {
            BlockPos floor = spots[i++];
            h.setBlock(floor, Blocks.STONE);
            // Only the player's yaw is set, so facing depends on where the player looks, not where
            // they stand.
            player.setYRot(looking.toYRot());
            placeOnTop(h, player, BroadcastRegistry.STATION_ITEM.get(), floor);
            Direction facing = h.getBlockState(floor.above()).getValue(StationBlock.FACING);
            h.assertTrue(facing == looking.getOpposite(),
                    "looking " + looking + ", the front faces " + looking.getOpposite() + ": " + facing);
            // A station placed by a player holds no tapes, so it starts off the air.
            h.assertFalse(lit(h, floor.above()), "a new station is off the air and unlit");
        }
        h.succeed();
    }

    /**
     * The lamp follows {@link StationBlockEntity#onAir()}, and a state saved unlit is lit again
     * when the block entity loads.
     */
    @GameTest(template = EMPTY)
    public static void theStationIsLitWhileOnTheAir(GameTestHelper h) {
        freshAir(h, 1017);
        BlockPos rel = new BlockPos(1, 1, 1);
        BlockPos abs = h.absolutePos(rel);
        StationBlockEntity station = station(h, rel, 1017);
        // Without tapes the station is off the air, and the lamp must agree.
        h.assertFalse(station.onAir() || lit(h, rel), "no tapes: off the air, unlit");

        station.tapes().setStackInSlot(0, tape(h, chordSong("Lit Up", 120)));
        h.assertTrue(station.onAir() && lit(h, rel), "a tape: on the air, lit");
        // Changing the LIT property must keep the same block entity, or the tapes and settings
        // held in the reference would be lost.
        h.assertTrue(h.getBlockEntity(rel) == station, "the same block entity after the state change");

        station.setEnabled(false);
        h.assertFalse(lit(h, rel), "switched off: unlit");
        station.setEnabled(true);
        h.assertTrue(lit(h, rel), "switched on: lit");

        station.setMode(RedstoneMode.ON_WHILE_POWERED);
        h.assertFalse(lit(h, rel), "on while powered, unpowered: unlit");
        // A redstone block to the east powers the station directly.
        h.setBlock(rel.east(), Blocks.REDSTONE_BLOCK);
        h.assertTrue(lit(h, rel), "powered: lit");
        h.setBlock(rel.east(), Blocks.AIR);
        h.assertFalse(lit(h, rel), "unpowered again: unlit");
        station.setMode(RedstoneMode.IGNORE);
        h.assertTrue(lit(h, rel), "ignoring redstone: lit");

        // A dark state next to a station that is on the air.
        h.getLevel().setBlock(abs, h.getBlockState(rel).setValue(StationBlock.LIT, false), 2);
        h.assertFalse(lit(h, rel), "a state saved unlit");
        // Reloading the block entity is what brings the lamp back in line with onAir.
        station.onLoad();
        h.assertTrue(lit(h, rel), "is lit again when the block entity loads");

        station.tapes().setStackInSlot(0, ItemStack.EMPTY);
        h.assertFalse(station.onAir() || lit(h, rel), "the tape taken out: unlit");
        // None of the lamp changes above replaced the block in a way that dropped a tape.
        h.assertTrue(GameTestSupport.countDrops(h, rel, SongRegistry.TAPE.get()) == 0,
                "no state change spilled a tape");
        h.succeed();
    }

    /**
     * Stacking a segment turns the lower one from the top, with lamp and tip, into a plain
     * lattice segment; breaking the upper segment turns it back.
     */
    @GameTest(template = EMPTY)
    public static void onlyTheTopMastSegmentIsTheTop(GameTestHelper h) {
        freshAir(h, 1019);
        // The station stands at y 0 here, so the segments land at y 1 and y 2 inside the template.
        BlockPos rel = new BlockPos(1, 0, 1);
        StationBlockEntity station = station(h, rel, 1019);
        Player player = h.makeMockPlayer(GameType.SURVIVAL);

        placeOnTop(h, player, BroadcastRegistry.ANTENNA_MAST_ITEM.get(), rel);
        h.assertTrue(top(h, rel.above()), "a lone segment is the top");
        h.assertTrue(station.segments() == 1, "one segment: " + station.segments());

        // The second segment is placed on top of the first, so the first must lose its TOP flag
        // during the placement.
        placeOnTop(h, player, BroadcastRegistry.ANTENNA_MAST_ITEM.get(), rel.above());
        h.assertFalse(top(h, rel.above()), "stacked on: the lower segment is no longer the top");
        h.assertTrue(top(h, rel.above(2)), "the new segment is");
        h.assertTrue(station.segments() == 2, "two segments: " + station.segments());
        BlockPos lower = h.absolutePos(rel.above());
        // Both shapes are read at the same position, so the difference comes from the states
        // alone.
        h.assertFalse(h.getBlockState(rel.above()).getShape(h.getLevel(), lower)
                        .equals(h.getBlockState(rel.above(2)).getShape(h.getLevel(), lower)),
                "a plain segment's shape is the lattice, the top's ends in the lamp and tip");

        h.destroyBlock(rel.above(2));
        // Breaking the upper segment must set TOP on the one below again and make the station
        // recount.
        h.assertTrue(top(h, rel.above()), "the top broken: the segment below is the top again");
        h.assertTrue(station.segments() == 1, "and the station counts one segment: "
                + station.segments());
        h.succeed();
    }

    /**
     * The playlist moves on by game time alone: a station never ticks, and the comparator
     * reads the slot that is playing.
     */
    @GameTest(template = EMPTY)
    public static void thePlaylistAdvancesByTimeAlone(GameTestHelper h) {
        freshAir(h, 1009);
        StationBlockEntity station = station(h, new BlockPos(1, 1, 1), 1009);
        // Slots 0 and 2 are used so the track list keeps the slot numbers and skips the empty slot
        // 1.
        station.tapes().setStackInSlot(0, tape(h, chordSong("Short One", 300)));
        station.tapes().setStackInSlot(2, tape(h, chordSong("Short Two", 300)));
        h.assertTrue(station.tracks().size() == 2
                        && station.tracks().get(1).slot() == 2,
                "two songs, slots 0 and 2: " + station.tracks());
        h.assertTrue(station.tracks().getFirst().ticks() == 16L,
                "16 steps at 300 BPM: 16 ticks, " + station.tracks().getFirst().ticks());
        // A null ticker means the station has no per-tick logic. The playlist must follow from the
        // game time and the clock's start alone.
        h.assertTrue(station.getBlockState().getTicker(h.getLevel(),
                BroadcastRegistry.STATION_ENTITY.get()) == null,
                "a station never ticks");

        BlockState state = h.getBlockState(new BlockPos(1, 1, 1));
        BlockPos abs = h.absolutePos(new BlockPos(1, 1, 1));
        // The comparator reads the playing slot plus one: slot 0 gives 1, so 0 can mean off the
        // air.
        h.assertTrue(state.getAnalogOutputSignal(h.getLevel(), abs) == 1, "slot 1 plays first");
        // Shift the clock by 56 ticks and publish the station again.
        GameTestSupport.shiftTime(station, "start_tick", 56);
        // publish pushes the shifted clock into the index; the comparator and the index are then
        // read against the published state.
        station.publish();
        h.assertTrue(state.getAnalogOutputSignal(h.getLevel(), abs) == 3,
                "56 ticks later, slot 3");
        // The index works out the playing track from the game time itself, without the block
        // entity being loaded.
        h.assertTrue(index(h).get(abs).flatMap(e -> e.playing(h.getLevel().getGameTime()))
                        .map(p -> p.track().slot()).orElse(-1) == 2,
                "the index agrees, for radios in unloaded chunks too");

        // Another 56 ticks make 112 in all. Each song is followed by 40 quiet ticks, so the loop is
        // 2 * (16 + 40) = 112 ticks, and 112 is the start of slot 0 again, which shows as 1.
        GameTestSupport.shiftTime(station, "start_tick", 56);
        station.publish();
        h.assertTrue(state.getAnalogOutputSignal(h.getLevel(), abs) == 1, "and round again");
        // The station relies on one scheduled block tick at the next song boundary, not on
        // per-tick updates.
        h.assertTrue(h.getLevel().getBlockTicks()
                        .hasScheduledTick(abs, BroadcastRegistry.STATION.get()),
                "one block tick waits for the next song");
        h.succeed();
    }

    /**
     * The three redstone modes: ignore keeps the station on, the two switching modes follow
     * the power, and a switched-off station is off whatever the redstone says.
     */
    @GameTest(template = EMPTY)
    public static void redstoneModesSwitchTheStation(GameTestHelper h) {
        freshAir(h, 1011);
        BlockPos rel = new BlockPos(1, 1, 1);
        BlockPos abs = h.absolutePos(rel);
        StationBlockEntity station = station(h, rel, 1011);
        station.tapes().setStackInSlot(0, tape(h, chordSong("Switched", 120)));

        // A newly placed station defaults to the ignore mode, so one tape puts it on the air.
        h.assertTrue(station.onAir() && station.mode() == RedstoneMode.IGNORE,
                "a new station ignores redstone and is on the air");

        station.setMode(RedstoneMode.ON_WHILE_POWERED);
        h.assertFalse(station.onAir(), "on while powered, unpowered: off");
        // While off the air the clock is paused, so the playlist resumes where it stopped instead
        // of jumping ahead.
        h.assertTrue(station.clock().paused(), "off the air, the playlist waits");
        // The index entry records off-air too, which is what radios read.
        h.assertFalse(index(h).get(abs).orElseThrow().onAir(), "radios see it off");
        h.assertTrue(h.getBlockState(rel).getAnalogOutputSignal(h.getLevel(), abs) == 0,
                "comparator 0 while off");

        // Power from the east restarts the station and unpauses the clock in the same update.
        h.setBlock(rel.east(), Blocks.REDSTONE_BLOCK);
        h.assertTrue(station.powered() && station.onAir(), "powered: on");
        h.assertFalse(station.clock().paused(), "and the playlist runs again");
        // The comparator gives 1 because slot 0 is playing again.
        h.assertTrue(h.getBlockState(rel).getAnalogOutputSignal(h.getLevel(), abs) == 1,
                "comparator 1");

        // The power is still on, so switching the mode alone takes the station off the air.
        station.setMode(RedstoneMode.OFF_WHILE_POWERED);
        h.assertFalse(station.onAir(), "off while powered, powered: off");
        h.setBlock(rel.east(), Blocks.AIR);
        h.assertTrue(!station.powered() && station.onAir(), "unpowered: on");

        // A disabled station stays off in any mode and with any power.
        station.setEnabled(false);
        h.assertFalse(station.onAir(), "switched off is off, whatever the redstone says");
        h.succeed();
    }

    /**
     * A comparator reading a playing radio passes its loudness on; a radio no comparator reads
     * schedules nothing and reads 0.
     */
    @GameTest(template = EMPTY)
    public static void aRadioComparatorFollowsTheMusic(GameTestHelper h) {
        freshAir(h, 1013);
        StationBlockEntity station = station(h, new BlockPos(0, 1, 0), 1013);
        // At 60 BPM the single chord lasts longer than at 120, so it is likely still sounding
        // after the delay below.
        station.tapes().setStackInSlot(0, tape(h, chordSong("Loud Chord", 60)));
        BlockPos radioRel = new BlockPos(2, 1, 0);
        RadioBlockEntity radio = radio(h, radioRel, 1013);
        RadioBlockEntity unwatched = radio(h, new BlockPos(0, 1, 2), 1013);
        // South of the radio and facing north, the comparator reads the radio.
        BlockPos comparatorRel = radioRel.south();
        // The stone supports the comparator, which cannot stand on air.
        h.setBlock(comparatorRel.below(), Blocks.STONE);
        h.setBlock(comparatorRel, Blocks.COMPARATOR.defaultBlockState()
                .setValue(ComparatorBlock.FACING, Direction.NORTH));

        // comparatorCanRead is true only for the radio with a comparator facing it; the unwatched
        // radio 2 blocks away has none.
        h.assertTrue(radio.comparatorCanRead(), "the comparator reads the radio");
        h.assertFalse(unwatched.comparatorCanRead(), "nobody reads the other");

        // The checks wait 6 ticks so the radio and comparator have had time to update.
        h.runAfterDelay(6, () -> {
            h.assertTrue(radio.output() > 0, "the chord is loud: " + radio.output());
            ComparatorBlockEntity comparator = (ComparatorBlockEntity)
                    h.getBlockEntity(comparatorRel);
            h.assertTrue(comparator.getOutputSignal() > 0,
                    "the comparator passes it on: " + comparator.getOutputSignal());
            // Only a radio that a comparator reads schedules block ticks, so the unwatched radio
            // costs nothing per tick.
            h.assertFalse(h.getLevel().getBlockTicks().hasScheduledTick(
                            h.absolutePos(new BlockPos(0, 1, 2)), BroadcastRegistry.RADIO.get()),
                    "an unwatched radio schedules nothing");
            h.assertTrue(unwatched.output() == 0, "and reads 0");

            // Switched off, the radio reads 0.
            radio.tune(radio.frequency(), false);
            h.assertTrue(radio.output() == 0, "switched off: 0");
            h.succeed();
        });
    }

    /**
     * The per-player sync: the state of a radio is sent once, static when the station goes
     * off, a stop when the radio goes off, and nothing to a player far away.
     */
    @GameTest(template = EMPTY)
    public static void theSyncSendsStateThenStop(GameTestHelper h) {
        freshAir(h, 1015);
        StationBlockEntity station = station(h, new BlockPos(0, 1, 0), 1015);
        station.tapes().setStackInSlot(0, tape(h, chordSong("Synced", 120)));
        // apply sets the name, keeps the ignore mode and leaves the station enabled with
        // automation off.
        station.apply(1015, "Night Owl FM", RedstoneMode.IGNORE, true, false);
        RadioBlockEntity radio = radio(h, new BlockPos(2, 1, 2), 1015);
        FakePlayer listener = fakePlayer(h, UUID.randomUUID());
        // The listener stands 3 blocks south of the radio's centre, well within sync distance.
        Vec3 by = radio.center().add(0, 0, 3);
        listener.setPos(by.x, by.y, by.z);
        try {
            // The first update sends the state of the radio in range.
            List<StationStatePayload> first = BroadcastSync.update(listener);
            StationStatePayload p = first.stream()
                    .filter(x -> x.radio().equals(radio.getBlockPos())).findFirst().orElse(null);
            h.assertTrue(p != null && p.playing(), "a state for the radio: " + first);
            h.assertTrue(p.songId().equals(station.tracks().getFirst().song().hex()),
                    "the song on the tape");
            h.assertTrue(p.station().equals("Night Owl FM") && p.frequency() == 1015,
                    "named: " + p);
            h.assertTrue(p.startTick() == station.clock().startTick(),
                    "it started when the tape went in");
            // Station at (0,1,0), radio at (2,1,2): about 2.83 blocks apart, so the expected
            // signal is about 1 - 2.83 / 96 ≈ 0.970. The tolerance of 1e-4 is looser than in the
            // range test.
            double expected = 1.0 - station.entry().center().distanceTo(radio.center())
                    / 96.0;
            h.assertTrue(Math.abs(p.signal() - expected) < 1e-4,
                    "signal " + p.signal() + ", expected " + expected);

            // Nothing changed: nothing is sent.
            List<StationStatePayload> again = BroadcastSync.update(listener);
            h.assertTrue(again.stream().noneMatch(x -> x.radio().equals(radio.getBlockPos())),
                    "nothing new, nothing sent: " + again);

            // The station goes off: the client hears static, not silence.
            station.setEnabled(false);
            List<StationStatePayload> off = BroadcastSync.update(listener);
            // A disabled station still leaves the radio switched on, so the client gets a
            // no-signal payload for frequency 1015 rather than a stop.
            h.assertTrue(off.contains(StationStatePayload.noSignal(radio.getBlockPos(), 1015)),
                    "static when the station goes off: " + off);

            // The radio goes off: silence.
            radio.tune(1015, false);
            // Only switching the radio off produces a stop payload.
            h.assertTrue(BroadcastSync.update(listener)
                            .contains(StationStatePayload.stop(radio.getBlockPos())),
                    "a stop when the radio goes off");

            // Far from the radio: nothing.
            radio.tune(1015, true);
            station.setEnabled(true);
            // 200 blocks east puts the listener far from the radio.
            listener.setPos(by.x + 200, by.y, by.z);
            // forget clears what the sync remembers for this listener, so an empty result comes
            // from the distance and not from the radio's state having been sent already.
            BroadcastSync.forget(listener.getUUID());
            h.assertTrue(BroadcastSync.update(listener).stream()
                            .noneMatch(x -> x.radio().equals(radio.getBlockPos())),
                    "200 blocks away, nothing to tell");
        } finally {
            // The listener's sync memory is cleared even on failure, so it cannot affect another
            // test that uses the same sync.
            BroadcastSync.forget(listener.getUUID());
        }
        h.succeed();
    }
}
