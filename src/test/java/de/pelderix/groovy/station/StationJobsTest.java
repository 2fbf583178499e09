/*
 * Tests the broadcast station against a fresh game host for each test. Placing it by item records
 * an owner both in the block entity and in the level's StationIndex. Tapes arrive through the
 * menu, the item handler or direct slot sets, and settings come in as StationSettingsPayloads sent
 * as PacketDistributor.localPlayer. Radios placed nearby show the result as state payloads after
 * server ticks, while mast blocks above, redstone beside it and the comparator are read through
 * the index entry and the radio's reception. The refusal tests cover ownership, reach, bad values
 * and the per-player cap.
 */
package de.pelderix.groovy.station;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.pelderix.groovy.broadcast.BroadcastRegistry;
import de.pelderix.groovy.config.ServerConfig;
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

import host.GameHost;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The broadcast station and its mast, redstone, comparator and hopper. */
class StationJobsTest {

    @TempDir
    Path dir;
    private GameHost host;
    private ServerLevel level;

    @BeforeEach
    void start() throws Exception {
        host = GameHost.start("--world", dir.resolve("world").toString());
        level = host.server.overworld();
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void aPlacedStationIsOwnedLoadedThroughItsMenuSetByPayloadAndSentOut() {
        ServerPlayer ann = player("Ann");
        BlockPos pos = new BlockPos(1, 0, 1);
        // Placement goes through the station item, so the owner comes from the player who placed
        // it.
        assertTrue(place(ann, new ItemStack(BroadcastRegistry.STATION_ITEM.get()), pos).consumesAction());
        StationBlockEntity station = (StationBlockEntity) level.getBlockEntity(pos);
        assertEquals(ann.getUUID(), station.owner());
        // The level-wide StationIndex reports the same owner as the block entity.
        assertEquals(Optional.of(ann.getUUID()), StationIndex.of(level).get(pos).orElseThrow().owner());

        // The owner's use opens the station menu.
        level.getBlockState(pos).useWithoutItem(level, ann, hit(pos));
        StationMenu menu = assertInstanceOf(StationMenu.class, ann.containerMenu);
        ItemStack tape = tape("Night Drive");
        ann.getInventory().setItem(0, tape.copy());
        // Shift-moves menu slot 33, which the following assertions expect to hold inventory slot
        // 0. The tape then appears among the station's tracks in the index, and the station turns
        // LIT.
        menu.quickMoveStack(ann, 33);
        String song = tape.get(SongRegistry.TAPE_CONTENTS.get()).id().hex();
        assertEquals(List.of(song), StationIndex.of(level).get(pos).orElseThrow().tracks().stream()
                .map(t -> t.song().hex()).toList());
        assertTrue(ann.getInventory().getItem(0).isEmpty() && level.getBlockState(pos).getValue(StationBlock.LIT));

        // A radio three blocks east, tuned to 1001 before the station uses that frequency.
        RadioBlockEntity radio = radio(pos.east(3), 1001);
        PacketDistributor.localPlayer = ann;
        // Ann's payload sets frequency 1001 and the name, and the index entry shows both at once,
        // before any tick.
        PacketDistributor.sendToServer(new StationSettingsPayload(pos, 1001, "Night Owl", 0, true, false));
        StationIndex.Entry entry = StationIndex.of(level).get(pos).orElseThrow();
        assertEquals(1001, entry.frequency());
        assertEquals("Night Owl", entry.name());
        // After ticks, the radio's latest state plays the tape's song under the new name.
        tick(20);
        StationStatePayload state = lastFor(ann, radio.getBlockPos());
        assertTrue(state.playing());
        assertEquals(song, state.songId());
        assertEquals("Night Owl", state.station());

        // The same settings with the on-air flag false: the index reports the station off the air
        // and the block is no longer LIT. After ticking, the radio gets noSignal on 1001.
        PacketDistributor.sendToServer(new StationSettingsPayload(pos, 1001, "Night Owl", 0, false, false));
        assertFalse(StationIndex.of(level).get(pos).orElseThrow().onAir() || level.getBlockState(pos).getValue(StationBlock.LIT));
        tick(20);
        assertEquals(StationStatePayload.noSignal(radio.getBlockPos(), 1001), lastFor(ann, radio.getBlockPos()));
    }

    @Test
    void mastsRaiseTheRangeRedstoneGatesAComparatorReadsAndAHopperLoads() {
        BlockPos pos = new BlockPos(0, 0, 0);
        level.setBlockAndUpdate(pos, BroadcastRegistry.STATION.get().defaultBlockState());
        StationBlockEntity station = (StationBlockEntity) level.getBlockEntity(pos);
        // On the air with redstone ignored and the last flag true, which the hopper insertion
        // below depends on.
        station.apply(1002, "", RedstoneMode.IGNORE, true, true);
        // The item handler on the top face, as a hopper above would use it.
        IItemHandler hopper = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
        assertTrue(hopper.insertItem(0, tape("Hopper Song"), false).isEmpty());
        // One tape gives comparator output 1.
        assertEquals(1, level.getBlockState(pos).getAnalogOutputSignal(level, pos));

        // 150 blocks up is out of reach for a station with no masts.
        RadioBlockEntity far = radio(pos.above(150), 1002);
        assertTrue(far.reception().isEmpty());
        // Two mast blocks stacked directly above count as 2 segments, and the same radio now
        // receives.
        level.setBlockAndUpdate(pos.above(), BroadcastRegistry.ANTENNA_MAST.get().defaultBlockState());
        level.setBlockAndUpdate(pos.above(2), BroadcastRegistry.ANTENNA_MAST.get().defaultBlockState());
        assertEquals(2, StationIndex.of(level).get(pos).orElseThrow().segments());
        assertTrue(far.reception().isPresent());

        // ON_WHILE_POWERED without power drops the comparator to 0 and cuts the radio off, even
        // with the tape still inside.
        station.setMode(RedstoneMode.ON_WHILE_POWERED);
        assertEquals(0, level.getBlockState(pos).getAnalogOutputSignal(level, pos));
        assertTrue(far.reception().isEmpty());
        // A redstone block beside the station powers it, which restores both.
        level.setBlockAndUpdate(pos.east(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        assertEquals(1, level.getBlockState(pos).getAnalogOutputSignal(level, pos));
        assertTrue(far.reception().isPresent());
    }

    /** Only the owner changes a station: strangers, fake players, far or bad requests are refused. */
    @Test
    void onlyTheOwnerChangesAStationAndBadSettingsAreRefused() {
        ServerPlayer ann = player("Ann");
        ServerPlayer bob = player("Bob");
        BlockPos pos = new BlockPos(1, 0, 1);
        place(ann, new ItemStack(BroadcastRegistry.STATION_ITEM.get()), pos);
        StationBlockEntity station = (StationBlockEntity) level.getBlockEntity(pos);

        // Bob's use opens nothing, since his menu is still his inventory, and he is told he is not
        // the owner.
        level.getBlockState(pos).useWithoutItem(level, bob, hit(pos));
        assertTrue(bob.containerMenu == bob.inventoryMenu);
        assertEquals(StationBlock.NOT_OWNER, ((TranslatableContents) bob.receivedMessages().getLast().getContents()).getKey());
        PacketDistributor.localPlayer = bob;
        // Refused in order: Bob; a fake player carrying Ann's UUID; Ann with frequency 2000; Ann
        // with 3 where the others pass 0; and Ann from 40 blocks away.
        PacketDistributor.sendToServer(new StationSettingsPayload(pos, 1003, "Pirate", 0, true, true));
        PacketDistributor.localPlayer = FakePlayerFactory.get(level, new GameProfile(ann.getUUID(), "Ann"));
        PacketDistributor.sendToServer(new StationSettingsPayload(pos, 1003, "Pirate", 0, true, true));
        PacketDistributor.localPlayer = ann;
        PacketDistributor.sendToServer(new StationSettingsPayload(pos, 2000, "", 0, true, false));
        PacketDistributor.sendToServer(new StationSettingsPayload(pos, 1003, "", 3, true, false));
        ann.moveTo(40, 0, 0);
        PacketDistributor.sendToServer(new StationSettingsPayload(pos, 1003, "", 0, true, false));
        // None took effect. The station keeps 917, an empty name and automation off, so no item
        // handler is offered on the top face.
        assertEquals(917, station.frequency());
        assertTrue(station.name().isEmpty() && !station.automation());
        assertNull(level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP));
    }

    /** The per-player cap refuses a placement; a broken station drops its tapes, leaves the index and frees the cap. */
    @Test
    void theCapRefusesAndABrokenStationDropsItsTapesAndLeavesTheIndex() {
        // Limits each player to one station.
        ServerConfig.STATION_MAX_PER_PLAYER.set(1);
        ServerPlayer ann = player("Ann");
        BlockPos first = new BlockPos(1, 0, 1);
        BlockPos second = new BlockPos(-1, 0, 1);
        place(ann, new ItemStack(BroadcastRegistry.STATION_ITEM.get()), first);
        // The second placement fails, leaves air, and sends Ann the limit message key.
        assertEquals(InteractionResult.FAIL, place(ann, new ItemStack(BroadcastRegistry.STATION_ITEM.get()), second));
        assertTrue(level.getBlockState(second).isAir());
        assertEquals("message.groovy.station.limit",
                ((TranslatableContents) ann.receivedMessages().getLast().getContents()).getKey());

        StationBlockEntity station = (StationBlockEntity) level.getBlockEntity(first);
        station.tapes().setStackInSlot(0, tape("One"));
        station.tapes().setStackInSlot(3, tape("Two"));
        // Only recorded tapes are valid in the station's slots, so a blank tape and dirt are
        // refused.
        assertFalse(station.tapes().isItemValid(1, new ItemStack(SongRegistry.BLANK_TAPE.get())));
        assertFalse(station.tapes().isItemValid(1, new ItemStack(Items.DIRT)));
        // Breaking with drops puts both tapes on the ground within two blocks.
        level.destroyBlock(first, true);
        assertEquals(2, level.getEntitiesOfClass(ItemEntity.class, new AABB(first).inflate(2)).stream()
                .filter(e -> e.getItem().is(SongRegistry.TAPE.get())).count());
        assertTrue(StationIndex.of(level).get(first).isEmpty());
        // With the first station gone the cap is free again, and the second placement now
        // succeeds.
        assertTrue(place(ann, new ItemStack(BroadcastRegistry.STATION_ITEM.get()), second).consumesAction());
    }

    private ServerPlayer player(String name) {
        // Builds a server player with its own connection and registers it in both the player list
        // and the level, so it can be messaged and found by either.
        ServerPlayer player = new ServerPlayer(host.server, level, new GameProfile(UUID.randomUUID(), name),
                ClientInformation.createDefault());
        player.connection = new ServerGamePacketListenerImpl();
        host.server.getPlayerList().getPlayers().add(player);
        level.addFreshEntity(player);
        return player;
    }

    private static BlockHitResult hit(BlockPos pos) {
        // Aims at the centre of the block's top face; the same hit serves for block use and for
        // placement.
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    private InteractionResult place(ServerPlayer player, ItemStack stack, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // pos holds air, which can be replaced, so the placed block lands at pos itself rather
        // than above it.
        return stack.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(pos)));
    }

    private ItemStack tape(String title) {
        Song song = new Song(title, "Tests", 60, 4, 0, 1, List.of(new Track(TrackKind.PITCH, "groovy:keys", 100,
                List.of(new Pattern(List.of(new Note(0, 16, 100, List.of(60, 64, 67))))), List.of(1))));
        // Stored in the library so the tape carries an id the station can list as a track.
        SongLibrary.StoreResult stored = SongLibrary.of(host.server).store(null, song);
        ItemStack stack = new ItemStack(SongRegistry.TAPE.get());
        stack.set(SongRegistry.TAPE_CONTENTS.get(), TapeContents.of(stored.id().orElseThrow(), stored.song().orElseThrow()));
        return stack;
    }

    private RadioBlockEntity radio(BlockPos pos, int frequency) {
        level.setBlockAndUpdate(pos, BroadcastRegistry.RADIO.get().defaultBlockState());
        RadioBlockEntity radio = (RadioBlockEntity) level.getBlockEntity(pos);
        // Tunes and switches the radio on in one call.
        radio.tune(frequency, true);
        return radio;
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            host.server.tickServer();
        }
    }

    /**
     * Returns the newest state payload sent to the player for the given radio. getLast throws if
     * there is none, which fails the test.
     */
    private static StationStatePayload lastFor(ServerPlayer player, BlockPos radio) {
        return PacketDistributor.sentTo(player).stream().filter(p -> p instanceof StationStatePayload s
                && s.radio().equals(radio)).map(StationStatePayload.class::cast).toList().getLast();
    }
}
