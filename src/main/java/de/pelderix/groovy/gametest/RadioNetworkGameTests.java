/*
 * Game tests for the moving side of the radio network: pocket radios carried in an inventory,
 * radio blocks that hiss when nothing is on air, the status lines both show, the per-player
 * station cap, and stations that go on broadcasting from unloaded chunks. Each test builds
 * stations and radios through the BroadcastGameTests helpers, then drives the real server paths
 * (item use for the switch, BroadcastNet.tunePocketRadio for the dial, BroadcastSync.update for
 * per-player payloads) and asserts on what comes back. BroadcastSync.update reports only what
 * changed since its last call for a player, so tests that call it clear that memory with forget in
 * a finally block. Tests that change a CommonConfig or ServerConfig value put the old value back
 * there too. Frequencies are integers in tenths, so 1033 reads as 103.3, and each test that puts
 * something on air uses a frequency no other test here uses.
 */
package de.pelderix.groovy.gametest;

import de.pelderix.groovy.broadcast.BroadcastNet;
import de.pelderix.groovy.broadcast.BroadcastRegistry;
import de.pelderix.groovy.broadcast.BroadcastSync;
import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.config.ServerConfig;
import de.pelderix.groovy.logic.reception.Reception;
import de.pelderix.groovy.logic.song.Note;
import de.pelderix.groovy.logic.song.Pattern;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.Track;
import de.pelderix.groovy.logic.song.TrackKind;
import de.pelderix.groovy.net.StationStatePayload;
import de.pelderix.groovy.net.TunePocketRadioPayload;
import de.pelderix.groovy.radio.PocketRadioItem;
import de.pelderix.groovy.radio.PocketRadioState;
import de.pelderix.groovy.radio.RadioBlockEntity;
import de.pelderix.groovy.station.RedstoneMode;
import de.pelderix.groovy.station.StationBlockEntity;
import de.pelderix.groovy.station.StationIndex;
import de.pelderix.groovy.station.StationLimit;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Radio as the listener who moves: a pocket radio in a hand and resolved where
 * that hand stands, tuning from the dial, the off switch — and what the
 * station does when the chunk beneath it unloads while it keeps broadcasting.
 */
@GameTestHolder("groovy")
@PrefixGameTestTemplate(false)
public final class RadioNetworkGameTests {

    /**
     * Every test here runs in this template; it must be a constant because annotation values in
     * Java have to be compile-time constants.
     */
    static final String EMPTY = "empty_3x3";
    /**
     * The unloaded-chunk test gets its own batch name so it runs apart from the default batch; it
     * shares its air only with its batch and restores that air before succeeding.
     */
    static final String UNLOADED = "radio_network_unloaded";

    private RadioNetworkGameTests() {
    }

    /**
     * Writes the state component straight onto a new stack, skipping use and the dial, so a test
     * can put a radio in any slot already tuned and switched.
     */
    static ItemStack pocketRadio(int frequency, boolean on) {
        ItemStack stack = new ItemStack(BroadcastRegistry.POCKET_RADIO.get());
        stack.set(BroadcastRegistry.POCKET_RADIO_STATE.get(), new PocketRadioState(frequency, on));
        return stack;
    }

    /** A mock listener with an empty inventory, parked where the test wants it. */
    static FakePlayer listener(GameTestHelper h, Vec3 at) {
        // A fresh random UUID per listener keeps BroadcastSync's memory, which forget clears by
        // UUID, separate for each player; the holder and bystander of one test need that.
        FakePlayer p = BroadcastGameTests.fakePlayer(h, UUID.randomUUID());
        // Emptied so that only radios the test puts in count, since a radio anywhere in the
        // inventory is picked up, slot 20 included.
        p.getInventory().clearContent();
        p.setPos(at.x, at.y, at.z);
        return p;
    }

    static StationStatePayload pocketPayload(List<StationStatePayload> updates) {
        // Null stands for "no pocket payload in this batch", which is how the tests check that
        // nothing was sent for the pocket radio.
        return updates.stream().filter(StationStatePayload::pocket).findFirst().orElse(null);
    }

    static Song song(String title, String author) {
        // The smallest playable song: one pitched track playing one pattern that holds a single
        // four-pitch note, carrying only the title and author the status-line test checks.
        Pattern chord = new Pattern(List.of(
                new Note(0, 16, 100, List.of(60, 64, 67, 72))));
        Track keys = new Track(TrackKind.PITCH, "groovy:keys", 100,
                List.of(chord), List.of(1));
        return new Song(title, author, 60, 4, 0, 1, List.of(keys));
    }

    /**
     * A new pocket radio reads as off at 91.7 before anything sets its state. Use toggles the on
     * flag, and a dial payload names a hand, which must really hold a radio, plus a frequency that
     * must be on the dial.
     */
    @GameTest(template = EMPTY)
    public static void usingAPocketRadioSwitchesItAndTheDialTunesIt(GameTestHelper h) {
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(BroadcastRegistry.POCKET_RADIO.get()));
        ItemStack stack = player.getMainHandItem();
        h.assertTrue(PocketRadioItem.state(stack).equals(new PocketRadioState(917, false)),
                "a new one is off at 91.7: " + PocketRadioItem.state(stack));
        // The result of use is ignored and the state is reread from the hand, so these checks pass
        // only if use changes the held stack itself.
        stack.use(h.getLevel(), player, InteractionHand.MAIN_HAND);
        h.assertTrue(PocketRadioItem.state(player.getMainHandItem()).on(), "use switches it on");
        player.getMainHandItem().use(h.getLevel(), player, InteractionHand.MAIN_HAND);
        h.assertFalse(PocketRadioItem.state(player.getMainHandItem()).on(), "and off again");

        // The dial: only the hand that holds the radio can take the message.
        FakePlayer offhandHolder = BroadcastGameTests.fakePlayer(h, UUID.randomUUID());
        offhandHolder.setItemInHand(InteractionHand.OFF_HAND,
                new ItemStack(BroadcastRegistry.POCKET_RADIO.get()));
        // Emptied so that the main-hand tune below finds no radio to change.
        offhandHolder.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The return value says whether the radio changed; this one payload both retunes to 103.1
        // and switches it on.
        h.assertTrue(BroadcastNet.tunePocketRadio(offhandHolder,
                new TunePocketRadioPayload(InteractionHand.OFF_HAND, 1031, true)), "the dial tunes it");
        h.assertTrue(PocketRadioItem.state(offhandHolder.getOffhandItem())
                        .equals(new PocketRadioState(1031, true)),
                "103.1, on: " + PocketRadioItem.state(offhandHolder.getOffhandItem()));
        // 2000 is refused as off the dial, and neither refused call may touch the radio, which the
        // frequency check below confirms stays at 1031.
        h.assertFalse(BroadcastNet.tunePocketRadio(offhandHolder,
                new TunePocketRadioPayload(InteractionHand.OFF_HAND, 2000, true)), "200.0 MHz is off the dial");
        h.assertFalse(BroadcastNet.tunePocketRadio(offhandHolder,
                new TunePocketRadioPayload(InteractionHand.MAIN_HAND, 1032, true)),
                "an empty hand has no radio to tune");
        h.assertTrue(PocketRadioItem.state(offhandHolder.getOffhandItem()).frequency() == 1031, "still 103.1");
        // Cleared before succeeding so that the radio does not stay with this fake player after
        // the test.
        offhandHolder.getInventory().clearContent();
        h.succeed();
    }

    /**
     * The holder carries an off radio on another frequency and an on radio on the station's
     * frequency. The pocket state follows the radio that is on, wherever it sits, and it follows
     * where the holder stands.
     */
    @GameTest(template = EMPTY)
    public static void theServerSendsTheHolderTheirStation(GameTestHelper h) {
        BroadcastGameTests.freshAir(h, 1033);
        StationBlockEntity station = BroadcastGameTests.station(h, new BlockPos(1, 1, 1), 1033);
        station.tapes().setStackInSlot(0, BroadcastGameTests.tape(h, BroadcastGameTests.chordSong("Pocket Song", 120)));
        // The station is named so that the payload's station field can be checked against "Pocket
        // FM".
        station.apply(1033, "Pocket FM", RedstoneMode.IGNORE, true, false);

        // Ten blocks from the antenna.
        Vec3 near = station.entry().center().add(10.0, 0.0, 0.0);
        FakePlayer holder = listener(h, near);
        // The bystander stands on the same spot with no radio, so any pocket payload depends on
        // carrying a radio, not on position.
        FakePlayer bystander = listener(h, near);
        try {
            holder.getInventory().setItem(0, pocketRadio(1040, false)); // off, another frequency
            holder.getInventory().setItem(20, pocketRadio(1033, true)); // main inventory, on
            List<StationStatePayload> first = BroadcastSync.update(holder);
            StationStatePayload p = pocketPayload(first);
            // Nothing has been sent to this holder yet, so the first update carries a full pocket
            // state. A failed assertTrue throws, so the lines below may dereference p.
            h.assertTrue(p != null && p.playing() && !p.hearsStatic(), "a pocket state: " + first);
            // The song id must equal the hex of the song on the station's first track.
            h.assertTrue(p.songId().equals(station.tracks().getFirst().song().hex())
                    && p.station().equals("Pocket FM"), "the station's song: " + p);
            // The exact signal at ten blocks is compared with a tolerance of 0.001.
            h.assertTrue(Math.abs(p.signal() - 0.8958333333333334) < 0.001,
                    "signal at 10 blocks: " + p.signal());
            h.assertTrue(pocketPayload(BroadcastSync.update(bystander)) == null, "nobody else hears it");
            // A second update with nothing changed returns no pocket payload: only differences are
            // sent.
            h.assertTrue(pocketPayload(BroadcastSync.update(holder)) == null, "nothing new, nothing sent");

            // Two hundred blocks out: static, and the frequency still says 1033.
            holder.setPos(near.x + 200.0, near.y, near.z);
            // Only the holder's position changed, yet a new pocket state comes back: reception is
            // worked out where the holder stands. Out of range the state turns to static but keeps
            // the radio's frequency.
            StationStatePayload far = pocketPayload(BroadcastSync.update(holder));
            h.assertTrue(far != null && far.hearsStatic() && far.frequency() == 1033,
                    "200 blocks away: static on 103.3, " + far);

            // Back in range, switched off: told to stop and nothing more.
            holder.setPos(near.x, near.y, near.z);
            // Switches the radio off by setting the component on the slot-20 stack directly,
            // without going through use.
            holder.getInventory().getItem(20).set(BroadcastRegistry.POCKET_RADIO_STATE.get(),
                    new PocketRadioState(1033, false));
            StationStatePayload off = pocketPayload(BroadcastSync.update(holder));
            // Switching off yields the dedicated stop payload, not a state that merely reads as
            // not playing.
            h.assertTrue(StationStatePayload.stopPocket().equals(off), "switched off: a stop, " + off);
            h.assertTrue(pocketPayload(BroadcastSync.update(holder)) == null, "and then nothing");
        } finally {
            // This runs even when an assertion throws, so BroadcastSync drops what it holds for
            // both random UUIDs.
            BroadcastSync.forget(holder.getUUID());
            BroadcastSync.forget(bystander.getUUID());
            holder.getInventory().clearContent();
        }
        h.succeed();
    }

    /**
     * With the common pocket-radio switch off, a holder whose radio is on gets a stop, pocketState
     * yields nothing, and neither use nor the dial can switch a radio on.
     */
    @GameTest(template = EMPTY)
    public static void theConfigSwitchSilencesPocketRadios(GameTestHelper h) {
        // Nothing on air: a pocket radio that is on hears static.
        BroadcastGameTests.freshAir(h, 1035);
        FakePlayer holder = listener(h, Vec3.atCenterOf(h.absolutePos(BlockPos.ZERO)));
        Player user = h.makeMockPlayer(GameType.SURVIVAL);
        // Config values are global to the server, so the old value is saved here and restored in
        // finally; otherwise other tests would run with pocket radios disabled.
        boolean before = CommonConfig.POCKET_RADIO.get();
        try {
            holder.getInventory().setItem(3, pocketRadio(1035, true));
            // Nothing is on air at 103.5, yet the payload is not null: static is a pocket state
            // too.
            h.assertTrue(pocketPayload(BroadcastSync.update(holder)) != null, "on: the holder hears static on 103.5");

            CommonConfig.POCKET_RADIO.set(false);
            // The holder's slot-3 radio is still on; only the config changed, and that alone turns
            // the next update into a stop.
            h.assertTrue(StationStatePayload.stopPocket().equals(pocketPayload(BroadcastSync.update(holder))),
                    "switched off in the config: a stop");
            h.assertTrue(BroadcastSync.pocketState(holder, h.getLevel().getGameTime()).isEmpty(),
                    "and nothing plays");

            user.setItemInHand(InteractionHand.MAIN_HAND, pocketRadio(1035, false));
            user.getMainHandItem().use(h.getLevel(), user, InteractionHand.MAIN_HAND);
            h.assertFalse(PocketRadioItem.state(user.getMainHandItem()).on(),
                    "use doesn't switch it on");
            // The radio goes in the holder's main hand switched off, so the dial call below is the
            // only thing that could turn it on.
            holder.setItemInHand(InteractionHand.MAIN_HAND, pocketRadio(1035, false));
            h.assertFalse(BroadcastNet.tunePocketRadio(holder,
                            new TunePocketRadioPayload(InteractionHand.MAIN_HAND, 1035, true)),
                    "nor does the dial");
            h.assertFalse(PocketRadioItem.state(holder.getMainHandItem()).on(), "still off");
        } finally {
            CommonConfig.POCKET_RADIO.set(before);
            BroadcastSync.forget(holder.getUUID());
            holder.getInventory().clearContent();
        }
        h.succeed();
    }

    /**
     * A radio block tuned to a frequency with nothing on it gives a static state naming its
     * frequency, and a nearby listener is sent noSignal for that block. Switching it off removes
     * the state entirely, and the listener gets a stop.
     */
    @GameTest(template = EMPTY)
    public static void aRadioWithNothingOnAirHearsStatic(GameTestHelper h) {
        BroadcastGameTests.freshAir(h, 1037);
        RadioBlockEntity radio = BroadcastGameTests.radio(h, new BlockPos(1, 1, 1), 1037);
        // Both syncStateOf calls use this one game time.
        long now = h.getLevel().getGameTime();

        // The block says hissing: the client gets told to play static.
        Optional<StationStatePayload> state = BroadcastSync.syncStateOf(radio, now);
        h.assertTrue(state.isPresent() && state.get().hearsStatic() && state.get().frequency() == 1037,
                "static on 103.7: " + state);
        FakePlayer listener = listener(h, radio.center().add(2.0, 0.0, 0.0));
        try {
            List<StationStatePayload> first = BroadcastSync.update(listener);
            // contains relies on payload equality, so the exact noSignal value for this block
            // position and frequency must be in the batch.
            h.assertTrue(first.contains(StationStatePayload.noSignal(radio.getBlockPos(), 1037)),
                    "the listener is told: " + first);

            // Switched off: nothing at all, not even the hiss, and a stop.
            radio.tune(1037, false);
            h.assertTrue(BroadcastSync.syncStateOf(radio, now).isEmpty(), "off: nothing at all");
            h.assertTrue(BroadcastSync.update(listener).contains(StationStatePayload.stop(radio.getBlockPos())),
                    "a stop");
        } finally {
            BroadcastSync.forget(listener.getUUID());
        }
        h.succeed();
    }

    /**
     * Status lines read "frequency · name · 'title' by author". An empty name drops the name part,
     * nothing on air reads "frequency · static", and off reads "Radio off". The pocket variant
     * works from the holder's position.
     */
    @GameTest(template = EMPTY)
    public static void theActionBarSaysWhatPlays(GameTestHelper h) {
        BroadcastGameTests.freshAir(h, 1039);
        // 1041 is cleared too, because the radio is retuned there below and must find nothing on
        // it.
        BroadcastGameTests.freshAir(h, 1041);
        StationBlockEntity station = BroadcastGameTests.station(h, new BlockPos(0, 1, 0), 1039);
        station.tapes().setStackInSlot(0, BroadcastGameTests.tape(h, song("Rain on Glass", "Steve")));
        station.apply(1039, "Night Owl FM", RedstoneMode.IGNORE, true, false);

        RadioBlockEntity radio = BroadcastGameTests.radio(h, new BlockPos(2, 1, 2), 1039);
        String line = radio.statusLine().getString();
        h.assertTrue(line.equals("103.9 · Night Owl FM · 'Rain on Glass' by Steve"), "on: " + line);

        // Unnamed: the frequency and the song.
        station.apply(1039, "", RedstoneMode.IGNORE, true, false);
        h.assertTrue(radio.statusLine().getString().equals("103.9 · 'Rain on Glass' by Steve"),
                "no name: " + radio.statusLine().getString());

        // Nothing on air at all.
        radio.tune(1041, true);
        // Retuning to 1041, where nothing plays, turns the line into static even though the
        // station on 1039 is still broadcasting.
        h.assertTrue(radio.statusLine().getString().equals("104.1 · static"),
                "nothing on air: " + radio.statusLine().getString());

        // Off.
        radio.tune(1041, false);
        h.assertTrue(radio.statusLine().getString().equals("Radio off"), "off: " + radio.statusLine().getString());

        // A pocket radio hears where it stands, not where it lies.
        FakePlayer holder = listener(h, radio.center());
        // The pocket line has no station name because the station was renamed to the empty string
        // above.
        String pocket = PocketRadioItem.statusLine(holder,
                new PocketRadioState(1039, true)).getString();
        h.assertTrue(pocket.equals("103.9 · 'Rain on Glass' by Steve"), "the pocket radio where it stands: " + pocket);
        // The pocket radio's off line is its own text, different from the block's "Radio off".
        h.assertTrue(PocketRadioItem.statusLine(holder, new PocketRadioState(1039, false))
                .getString().equals("Pocket radio off"), "pocket off");
        h.succeed();
    }

    /** Places a station on a stone floor at the given spot, as the given player. */
    static InteractionResult place(GameTestHelper h, Player player, BlockPos floor) {
        // The station goes on the block above the stone floor. The hit is on the top face, half a
        // block above the stone's center, so floor (0,0,2) gives a station at (0,1,2).
        h.setBlock(floor, Blocks.STONE);
        BlockPos on = h.absolutePos(floor);
        // Each call puts exactly one station item in the hand, replacing what was there, which is
        // why a refusal leaves a count of 1.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BroadcastRegistry.STATION_ITEM.get()));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(on).add(0.0, 0.5, 0.0), Direction.UP, on, false);
        // consumesAction on the returned result is what the tests read as "placed".
        return player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    /**
     * With a cap of 2, a third placement is refused with no block, the item kept and an explaining
     * message. Fake players are not capped, breaking a station frees a place, and 0 disables the
     * cap.
     */
    @GameTest(template = EMPTY)
    public static void maxPerPlayerCapsPlacement(GameTestHelper h) {
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        int before = ServerConfig.STATION_MAX_PER_PLAYER.get();
        try {
            ServerConfig.STATION_MAX_PER_PLAYER.set(2);
            h.assertTrue(place(h, player, new BlockPos(0, 0, 0)).consumesAction(), "the first");
            h.assertTrue(place(h, player, new BlockPos(2, 0, 0)).consumesAction(), "the second");
            // The index counts both stations right after placement, without waiting for a tick.
            h.assertTrue(StationIndex.ownedBy(h.getLevel().getServer(), player.getUUID()) == 2,
                    "the index counts both at once");

            // The third: refused, no block, item in hand, a message that says why.
            InteractionResult third = place(h, player, new BlockPos(0, 0, 2));
            h.assertFalse(third.consumesAction(), "the third is refused: " + third);
            h.assertTrue(h.getBlockState(new BlockPos(0, 1, 2)).isAir(), "no block");
            h.assertTrue(player.getMainHandItem().is(BroadcastRegistry.STATION_ITEM.get())
                    && player.getMainHandItem().getCount() == 1, "the item stays");
            // The cap of 2 set above shows up as the number in the refusal message.
            h.assertTrue(StationLimit.refusal(player).map(Component::getString).orElse("")
                            .equals("Each player may own 2 stations here. Break one of yours to place another."),
                    "with a clear message");

            // A fake player such as a deployer isn't capped.
            FakePlayer machine = BroadcastGameTests.fakePlayer(h, player.getUUID());
            // The fake player carries the owner's own UUID, so the exemption rests on its being a
            // fake player, not on whose UUID it has.
            h.assertTrue(place(h, machine, new BlockPos(2, 0, 2)).consumesAction(),
                    "a deployer isn't capped, even with the owner's UUID");
            // Removed at once so that the owner's count below does not depend on whether a
            // machine's placement counts toward it.
            h.destroyBlock(new BlockPos(2, 1, 2));

            // One broken, one more fits; and 0 means no cap at all.
            h.destroyBlock(new BlockPos(2, 1, 0));
            // Stations were at (0,1,0) and (2,1,0); after breaking (2,1,0) the owner has one, so
            // (0,1,2) fits as the second.
            h.assertTrue(place(h, player, new BlockPos(0, 0, 2)).consumesAction(), "one broken: room for another");
            ServerConfig.STATION_MAX_PER_PLAYER.set(0);
            // With the cap at 0 a third station is placed at (2,1,0).
            h.assertTrue(place(h, player, new BlockPos(2, 0, 0)).consumesAction(), "0 is no cap");
        } finally {
            ServerConfig.STATION_MAX_PER_PLAYER.set(before);
        }
        h.succeed();
    }

    /**
     * Waits for a chunk to unload, which takes ticks, so the generous timeout gives succeedWhen
     * room to retry.
     */
    @GameTest(template = EMPTY, batch = UNLOADED, timeoutTicks = 400)
    public static void aStationInAnUnloadedChunkKeepsBroadcasting(GameTestHelper h) {
        BroadcastGameTests.freshAir(h, 1043);
        ServerLevel level = h.getLevel();

        RadioBlockEntity radio = BroadcastGameTests.radio(h, new BlockPos(1, 1, 1), 1043);
        // Eighty-eight blocks east of the radio, outside the test's own chunks.
        BlockPos far = radio.getBlockPos().east(88);
        level.setBlockAndUpdate(far, BroadcastRegistry.STATION.get().defaultBlockState());
        StationBlockEntity station = (StationBlockEntity) level.getBlockEntity(far);
        station.onLoad();
        station.setFrequency(1043);
        station.tapes().setStackInSlot(0, BroadcastGameTests.tape(h, BroadcastGameTests.chordSong("Far and Unloaded", 120)));
        // The id is taken now because the block entity cannot be fetched from the level once its
        // chunk is gone.
        long id = station.stationId();

        // While it is loaded, the network finds it.
        h.assertTrue(radio.reception().map(r -> r.station().id()).orElse(-1L) == id, "heard while loaded");

        boolean before = ServerConfig.STATION_BROADCAST_WHEN_UNLOADED.get();
        h.succeedWhen(() -> {
            // While the chunk is still loaded this throws, and succeedWhen retries on a later
            // tick, so none of the steps below run until the chunk has unloaded.
            h.assertFalse(level.isLoaded(far), "waiting for the station's chunk to unload");
            try {
                // Set on every attempt and restored in the finally of that same attempt, so the
                // config never stays changed between ticks.
                ServerConfig.STATION_BROADCAST_WHEN_UNLOADED.set(true);
                Optional<Reception.Heard<StationIndex.Candidate>> heard = radio.reception();
                h.assertTrue(heard.map(r -> r.station().id()).orElse(-1L) == id,
                        "unloaded, still heard: " + heard);
                // heard.get() is safe here because the assertion above has already required a
                // reception. The expected signal at 88 blocks is checked with a tolerance of 1e-6.
                h.assertTrue(Math.abs(heard.get().signal() - 0.08333333333333337) < 1.0e-6,
                        "at 88 blocks: " + heard.get().signal());

                // The sync announces it without loading the station's chunk.
                Optional<StationStatePayload> state = BroadcastSync.syncStateOf(radio, level.getGameTime());
                // station is the object captured while it was loaded, so its tracks are read from
                // memory, not from the unloaded level.
                h.assertTrue(state.isPresent() && state.get().playing()
                                && state.get().songId().equals(station.tracks().getFirst().song().hex()),
                        "and the sync announces its song: " + state);
                h.assertFalse(level.isLoaded(far), "asking didn't load it");

                // The other answer: nothing at all, and the radio hisses.
                ServerConfig.STATION_BROADCAST_WHEN_UNLOADED.set(false);
                // The same unloaded station, with the option off, yields no reception at all.
                h.assertTrue(radio.reception().isEmpty(),
                        "with broadcastWhenUnloaded off, an unloaded station is silent");
                h.assertTrue(BroadcastSync.syncStateOf(radio, level.getGameTime())
                        .map(StationStatePayload::hearsStatic).orElse(false), "and the radio hisses");
            } finally {
                ServerConfig.STATION_BROADCAST_WHEN_UNLOADED.set(before);
            }

            // Leave the batch's shared air the way it arrived: the station
            // empty, its chunk air.
            if (level.getBlockEntity(far) instanceof StationBlockEntity loaded) {
                // If the chunk has been loaded again, its tape is taken out so that no song stays
                // queued in the block.
                loaded.tapes().setStackInSlot(0, ItemStack.EMPTY);
            }
            // Cleared to air in any case, then 1043 is freshened again for the batch's later
            // tests.
            level.setBlockAndUpdate(far, Blocks.AIR.defaultBlockState());
            BroadcastGameTests.freshAir(h, 1043);
        });
    }
}
