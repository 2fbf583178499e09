/*
 * Drives a game host with a client side through the cassette rack and the monitor speaker. One
 * server player is created once for the class and shelves and takes tapes by aiming hits at slot
 * spots on the rack's face. The speaker test also fills in a client level and local player, plays
 * a station through a radio and reads how far the speaker cone pushes. The host, level and player
 * are static and shared by every test, so each test uses its own block positions and sets the
 * player's hand itself. The slot and comparator arithmetic is checked on RackLayout alone, without
 * a world.
 */
package de.pelderix.groovy.rack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.pelderix.groovy.broadcast.BroadcastRegistry;
import de.pelderix.groovy.client.audio.BroadcastAudio;
import de.pelderix.groovy.client.rack.SpeakerPulses;
import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.logic.rack.RackLayout;
import de.pelderix.groovy.logic.song.Note;
import de.pelderix.groovy.logic.song.Pattern;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.Track;
import de.pelderix.groovy.logic.song.TrackKind;
import de.pelderix.groovy.radio.RadioBlockEntity;
import de.pelderix.groovy.song.SongLibrary;
import de.pelderix.groovy.song.SongRegistry;
import de.pelderix.groovy.song.TapeContents;
import de.pelderix.groovy.station.StationBlockEntity;

import host.GameHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cassette rack shelves tapes by slot; the monitor speaker's cone follows the loudness. */
class RackJobsTest {
    /**
     * The client singleton. The speaker test fills in its level and player, and stop clears them
     * again before the host goes down.
     */
    private static final Minecraft MC = Minecraft.getInstance();
    @TempDir
    static Path dir;
    static GameHost host;
    static ServerLevel level;
    static ServerPlayer player;

    @BeforeAll
    static void start() throws Exception {
        // Unlike the other host tests, this one passes --client, and the speaker test uses MC's
        // sound manager and client ticks.
        host = GameHost.start("--world", dir.resolve("world").toString(), "--client");
        level = host.server.overworld();
        // The player is built by hand, given a connection, and added to both the level and the
        // player list, so code that looks players up either way finds it.
        player = new ServerPlayer(host.server, level, new GameProfile(UUID.randomUUID(), "Shelver"),
                ClientInformation.createDefault());
        player.connection = new ServerGamePacketListenerImpl();
        level.addFreshEntity(player);
        host.server.getPlayerList().getPlayers().add(player);
    }

    @AfterAll
    static void stop() {
        // Clears the client and payload state the speaker test set, before the host stops.
        MC.player = null;
        MC.level = null;
        PacketDistributor.localPlayer = null;
        host.stop();
    }

    @Test
    void tapesAreShelvedAndTakenBySlotAndTheComparatorCountsThem() {
        BlockPos pos = new BlockPos(0, 0, 0);
        // Facing EAST puts the front face on the east side; aimAt reads this property to find
        // where to aim.
        level.setBlockAndUpdate(pos, RackRegistry.CASSETTE_RACK.get().defaultBlockState()
                .setValue(CassetteRackBlock.FACING, Direction.EAST));
        BlockState state = level.getBlockState(pos);
        CassetteRackBlockEntity rack = assertInstanceOf(CassetteRackBlockEntity.class, level.getBlockEntity(pos));

        player.setItemInHand(InteractionHand.MAIN_HAND, tape(song("Shelved", 1)));
        // Aiming at slot 7 must put the tape there, not in the first free slot.
        assertTrue(state.useItemOn(player.getMainHandItem(), level, player, InteractionHand.MAIN_HAND,
                aimAt(pos, 7)).consumesAction());
        assertTrue(player.getMainHandItem().isEmpty(), "the tape left the hand");
        assertTrue(rack.songHex(7) != null && rack.count() == 1, "slot 7, where the player aimed");
        // One tape on a 12-slot rack: comparator(1, 12) is 2, as the slot maths test confirms.
        assertEquals(RackLayout.comparator(1, 12), state.getAnalogOutputSignal(level, pos));

        // Three blank tapes are aimed at the now taken slot 7. Only one leaves the hand, and it
        // lands in slot 0 instead.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SongRegistry.BLANK_TAPE.get(), 3));
        state.useItemOn(player.getMainHandItem(), level, player, InteractionHand.MAIN_HAND, aimAt(pos, 7));
        assertTrue(!rack.tape(0).isEmpty() && player.getMainHandItem().getCount() == 2, "slot 7 is taken: slot 0, one tape");
        // Two tapes out of twelve give a comparator signal of 3.
        assertEquals(3, state.getAnalogOutputSignal(level, pos));

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With an empty hand the use takes instead of fills. Aimed at slot 7 again, it removes the
        // recorded tape and leaves the blank in slot 0.
        assertTrue(state.useWithoutItem(level, player, aimAt(pos, 7)).consumesAction());
        assertTrue(rack.tape(7).isEmpty() && rack.count() == 1, "the aimed tape came out");
        assertTrue(player.getInventory().countItem(SongRegistry.TAPE.get()) == 1, "into the inventory");
    }

    @Test
    void theSpeakersConePushesWithTheLoudnessOfTheRadioBesideIt() throws Exception {
        // Payloads sent from the client side in this test count as sent by the shared player.
        PacketDistributor.localPlayer = player;
        // The client level and local player are set before any client tick is posted, since those
        // ticks run on MC.level and MC.player.
        ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD);
        MC.level = clientLevel;
        MC.player = new LocalPlayer(clientLevel, player.getGameProfile(),
                new ClientPacketListener(host.server.registryAccess()));
        // A station on 1003 with a 16-note tape, and a radio three blocks south, tuned to it and
        // switched on.
        StationBlockEntity station = place(new BlockPos(10, 0, 0), BroadcastRegistry.STATION.get());
        station.setFrequency(1003);
        station.tapes().setStackInSlot(0, tape(song("Pulse", 16)));
        RadioBlockEntity radio = place(new BlockPos(10, 0, 3), BroadcastRegistry.RADIO.get());
        radio.tune(1003, true);
        // near sits right beside the radio. far is nine blocks from the radio and holds no
        // speaker, which gives the out-of-reach case.
        BlockPos near = new BlockPos(11, 0, 3);
        BlockPos far = new BlockPos(10, 0, 12);
        assertInstanceOf(MonitorSpeakerBlockEntity.class, place(near, RackRegistry.MONITOR_SPEAKER.get()));
        // Earlier audio is stopped and the sound list cleared, so the loop waits for this radio's
        // sound and getFirst picks it.
        BroadcastAudio.get().stopAll();
        MC.getSoundManager().playing.clear();
        // Runs up to 40 rounds of server tick, client level tick and client tick event, and stops
        // early once a sound is playing.
        for (int i = 0; i < 40 && MC.getSoundManager().playing.isEmpty(); i++) {
            host.server.tickServer();
            MC.level.tick(() -> true);
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
        // Pulls one read of 4800 from the playing stream so the loudness has sound to follow. If
        // nothing started within 40 rounds, getFirst throws and the test fails here.
        MC.getSoundManager().playing.getFirst().getStream(null, null, false).get().read(4800);
        // Ten more client ticks let the speaker pulses take in what was read.
        for (int i = 0; i < 10; i++) {
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
        double push = SpeakerPulses.push(near);
        // The push must lie in (0, 1]: the cone moves, but never past full.
        assertTrue(push > 0 && push <= 1, "the cone moves with the song: " + push);
        assertEquals(0, SpeakerPulses.push(far), "nothing sounds within reach");
        // The switch is set back in finally so the other tests find the speaker enabled, and audio
        // is stopped there too.
        CommonConfig.MONITOR_SPEAKER.set(false);
        try {
            assertEquals(0, SpeakerPulses.push(near), "switched off, the cone stands still");
        } finally {
            CommonConfig.MONITOR_SPEAKER.set(true);
            BroadcastAudio.get().stopAll();
        }
    }

    @Test
    void slotMathsRefusesWhatIsNotARack() {
        // A y of 15/16 lies above the face, so it gives no slot, and NaN gives none either.
        assertEquals(OptionalInt.empty(), RackLayout.slotAt(0.5, 15 / 16.0), "above the face");
        assertEquals(OptionalInt.empty(), RackLayout.slotAt(Double.NaN, 0.5));
        // x 1 and y 0 is the bottom corner, which clamps into slot 11 rather than falling off the
        // rack.
        assertEquals(OptionalInt.of(11), RackLayout.slotAt(1, 0), "the bottom clamps to the last row");
        boolean[] full = new boolean[12];
        Arrays.fill(full, true);
        // With every slot full there is nowhere to put a tape, even when aiming at slot 3.
        assertEquals(OptionalInt.empty(), RackLayout.slotToFill(OptionalInt.of(3), full));
        // With nothing aimed at and nothing stored, there is nothing to take.
        assertEquals(OptionalInt.empty(), RackLayout.slotToTake(OptionalInt.empty(), new boolean[12]));
        // Slot 12 is out of range for 12 slots, and an occupancy array of 6 is refused as well.
        assertThrows(IllegalArgumentException.class, () -> RackLayout.slotToFill(OptionalInt.of(12), new boolean[12]));
        assertThrows(IllegalArgumentException.class, () -> RackLayout.slotToTake(OptionalInt.empty(), new boolean[6]));
        // Tape counts 0, 1, 12 and 40 on 12 slots map to 0, 2, 15 and 15. An empty rack gives 0,
        // one tape gives 2, a full rack gives 15, and a count past capacity stays at 15.
        assertEquals(List.of(0, 2, 15, 15), IntStream.of(0, 1, 12, 40).map(n -> RackLayout.comparator(n, 12)).boxed().toList());
    }

    @Test
    void aSwitchedOffRackOnlyGivesBackAndNoItemButATapeGoesIn() {
        BlockPos pos = new BlockPos(0, 0, 5);
        // The default state is used, so aimAt follows whatever facing the block starts with.
        level.setBlockAndUpdate(pos, RackRegistry.CASSETTE_RACK.get().defaultBlockState());
        BlockState state = level.getBlockState(pos);
        CassetteRackBlockEntity rack = (CassetteRackBlockEntity) level.getBlockEntity(pos);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.PAPER));
        // Paper aimed at slot 0 is not taken in.
        state.useItemOn(player.getMainHandItem(), level, player, InteractionHand.MAIN_HAND, aimAt(pos, 0));
        assertEquals(0, rack.count(), "paper is no tape");
        // A blank tape goes in through the item handler, not from the player, so the switched-off
        // case has one tape to give back.
        rack.tapes().insertItem(2, new ItemStack(SongRegistry.BLANK_TAPE.get()), false);
        // With the rack off, a held tape is refused but taking still works. The tape in slot 2
        // comes back even though the aim is at slot 9, which is empty.
        CommonConfig.CASSETTE_RACK.set(false);
        try {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(SongRegistry.BLANK_TAPE.get()));
            state.useItemOn(player.getMainHandItem(), level, player, InteractionHand.MAIN_HAND, aimAt(pos, 0));
            assertTrue(rack.count() == 1 && player.getMainHandItem().getCount() == 1, "none from the player");
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            state.useWithoutItem(level, player, aimAt(pos, 9));
            assertEquals(0, rack.count(), "the last tape comes back");
        } finally {
            // Restored in finally so a failed assertion cannot leave the rack disabled for later
            // tests.
            CommonConfig.CASSETTE_RACK.set(true);
        }
    }

    /** A hit on the rack's front face at the slot's spot, left to right as its viewer sees it. */
    private static BlockHitResult aimAt(BlockPos pos, int slot) {
        Direction facing = level.getBlockState(pos).getValue(CassetteRackBlock.FACING);
        // Column 0 aims a quarter block in from the viewer's left edge, and column 1 aims three
        // quarters in.
        double across = RackLayout.column(slot) == 0 ? 0.25 : 0.75;
        // Rows are two sixteenths apart. Row 0 aims 11.5/16 (0.71875) above the block's bottom,
        // row 1 aims 9.5/16, and so on downward.
        double up = (11.5 - RackLayout.row(slot) * 2) / 16;
        // Starts at the block centre, drops to the bottom plus up, steps half a block out to the
        // front face, then shifts along the face. For a rack facing EAST the clockwise side is
        // SOUTH, which is the viewer's left, so 0.5 - across is +0.25 for column 0 and -0.25 for
        // column 1.
        Vec3 at = Vec3.atCenterOf(pos).add(0, up - 0.5, 0).relative(facing, 0.5)
                .relative(facing.getClockWise(), 0.5 - across);
        // The hit face is the facing side, because the point lies on the front.
        return new BlockHitResult(at, facing, pos, false);
    }

    /**
     * A one-track pitch song holding `notes` copies of one four-pitch note, the i-th given i as
     * its first field.
     */
    private static Song song(String title, int notes) {
        List<Note> steps = new ArrayList<>();
        for (int i = 0; i < notes; i++) {
            steps.add(new Note(i, 1, 100, List.of(60, 64, 67, 72)));
        }
        return new Song(title, "Tests", 120, 4, 0, 1,
                List.of(new Track(TrackKind.PITCH, "groovy:keys", 100, List.of(new Pattern(steps)), List.of(1))));
    }

    private static ItemStack tape(Song song) {
        // Stores the song in the server's library. orElseThrow fails the test if the store gave
        // back no id or song.
        SongLibrary.StoreResult stored = SongLibrary.of(host.server).store(null, song);
        ItemStack stack = new ItemStack(SongRegistry.TAPE.get());
        // The tape carries the stored id together with the stored song, not the song that was
        // passed in.
        stack.set(SongRegistry.TAPE_CONTENTS.get(), TapeContents.of(stored.id().orElseThrow(), stored.song().orElseThrow()));
        return stack;
    }

    /**
     * Sets the block's default state and calls setPlacedBy with the shared player as placer, as an
     * item placement would. It returns the block entity cast to the type the caller wants, so a
     * wrong type shows as a ClassCastException where the result is used.
     */
    @SuppressWarnings("unchecked")
    private static <T> T place(BlockPos pos, Block block) {
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        block.setPlacedBy(level, pos, level.getBlockState(pos), player, ItemStack.EMPTY);
        return (T) level.getBlockEntity(pos);
    }
}
