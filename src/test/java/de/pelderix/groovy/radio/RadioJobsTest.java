/*
 * Tests the placed radio and the pocket radio against a fresh game host for each test. Each test
 * gets its own world in a temp folder and a server player, Ann, who is also the sender of every
 * sendToServer payload. Stations are set up directly on the server with a stored tape and a
 * frequency. The tests then tune by payload, block use or item use, tick the server, and check the
 * state payloads and chat lines Ann was sent, along with the radio's LIT property and comparator
 * output.
 */
package de.pelderix.groovy.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.pelderix.groovy.broadcast.BroadcastRegistry;
import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.logic.song.Note;
import de.pelderix.groovy.logic.song.Pattern;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.Track;
import de.pelderix.groovy.logic.song.TrackKind;
import de.pelderix.groovy.net.StationStatePayload;
import de.pelderix.groovy.net.TunePocketRadioPayload;
import de.pelderix.groovy.net.TuneRadioPayload;
import de.pelderix.groovy.song.SongLibrary;
import de.pelderix.groovy.song.SongRegistry;
import de.pelderix.groovy.song.TapeContents;
import de.pelderix.groovy.station.RedstoneMode;
import de.pelderix.groovy.station.StationBlockEntity;

import host.GameHost;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The placed radio and the pocket radio. */
class RadioJobsTest {

    @TempDir
    Path dir;
    private GameHost host;
    private ServerLevel level;
    private ServerPlayer ann;

    @BeforeEach
    void start() throws Exception {
        // A new host per test, so blocks and recorded payloads from one test never reach the next.
        host = GameHost.start("--world", dir.resolve("world").toString());
        level = host.server.overworld();
        ann = new ServerPlayer(host.server, level, new GameProfile(UUID.randomUUID(), "Ann"),
                ClientInformation.createDefault());
        ann.connection = new ServerGamePacketListenerImpl();
        host.server.getPlayerList().getPlayers().add(ann);
        level.addFreshEntity(ann);
        // Every payload sent with sendToServer in these tests is handled as coming from Ann.
        PacketDistributor.localPlayer = ann;
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void aTunedRadioReceivesItsStationsSongIsDarkWhenOffAndAComparatorReadsIt() {
        // Frequency 1003 shows as 100.3 in the chat line below.
        String song = station(new BlockPos(0, 0, 0), 1003, "Owl FM");
        BlockPos at = new BlockPos(2, 0, 0);
        level.setBlockAndUpdate(at, BroadcastRegistry.RADIO.get().defaultBlockState());
        level.setBlockAndUpdate(at.south(), Blocks.COMPARATOR.defaultBlockState()
                .setValue(ComparatorBlock.FACING, Direction.NORTH));

        // Tuning and switching on by payload answers at once with a chat line naming frequency,
        // station, song and artist.
        PacketDistributor.sendToServer(new TuneRadioPayload(at, 1003, true));
        // Then the Tuned In advancement's chat line.
        assertEquals("100.3 · Owl FM · 'Night Drive' by Tests", ann.receivedMessages().get(ann.receivedMessages().size() - 2)
                .getString());
        // Twenty server ticks let the station's state reach Ann before the last payload for this
        // radio is read.
        tick(20);
        StationStatePayload state = last(s -> s.radio().equals(at));
        assertTrue(state.playing());
        assertEquals(song, state.songId());
        // While it plays, the radio gives a comparator signal above 0.
        assertTrue(level.getBlockState(at).getAnalogOutputSignal(level, at) > 0);

        // Switching off takes effect at once: the message, LIT and the comparator all change
        // before any tick, and the stop payload follows only after ticking.
        PacketDistributor.sendToServer(new TuneRadioPayload(at, 1003, false));
        assertEquals("Radio off", ann.receivedMessages().getLast().getString());
        assertFalse(level.getBlockState(at).getValue(RadioBlock.LIT));
        assertEquals(0, level.getBlockState(at).getAnalogOutputSignal(level, at));
        tick(20);
        assertEquals(StationStatePayload.stop(at), last(s -> s.radio().equals(at)));
    }

    @Test
    void aPocketRadioIsTunedAndSwitchedByPayloadAndItsStateFollows() {
        String song = station(new BlockPos(0, 0, 0), 1004, "Pocket FM");
        ann.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BroadcastRegistry.POCKET_RADIO.get()));

        // The payload names a hand. The item in that hand takes the new frequency and power, and a
        // pocket state payload is sent without waiting for ticks.
        PacketDistributor.sendToServer(new TunePocketRadioPayload(InteractionHand.MAIN_HAND, 1004, true));
        assertEquals(new PocketRadioState(1004, true), PocketRadioItem.state(ann.getMainHandItem()));
        // StationStatePayload::pocket picks the payloads meant for the pocket radio rather than a
        // placed one.
        StationStatePayload state = last(StationStatePayload::pocket);
        assertTrue(state.playing());
        assertEquals(song, state.songId());
        assertEquals("Pocket FM", state.station());

        PacketDistributor.sendToServer(new TunePocketRadioPayload(InteractionHand.MAIN_HAND, 1004, false));
        assertEquals(new PocketRadioState(1004, false), PocketRadioItem.state(ann.getMainHandItem()));
        assertEquals(StationStatePayload.stopPocket(), last(StationStatePayload::pocket));
    }

    /** Bad or far tuning is refused; sneak-use switches; an empty frequency is static; a broken radio stops. */
    @Test
    void radioTuningRulesStaticAndRemoval() {
        BlockPos at = new BlockPos(2, 0, 0);
        level.setBlockAndUpdate(at, BroadcastRegistry.RADIO.get().defaultBlockState());
        RadioBlockEntity radio = (RadioBlockEntity) level.getBlockEntity(at);
        // Three refusals in a row: 2000 is off the dial, at.east() holds no radio, and from 40
        // blocks away Ann is too far. None of them changes the frequency or sends a message.
        PacketDistributor.sendToServer(new TuneRadioPayload(at, 2000, true));
        PacketDistributor.sendToServer(new TuneRadioPayload(at.east(), 1005, true));
        ann.moveTo(40, 0, 0);
        PacketDistributor.sendToServer(new TuneRadioPayload(at, 1005, true));
        // 917 is the frequency the radio already had before the refused requests.
        assertEquals(917, radio.frequency());
        assertTrue(ann.receivedMessages().isEmpty());

        // Back within reach, sneak-using with an empty hand switches power: first off, then on
        // again.
        ann.moveTo(0, 0, 0);
        ann.setShiftKeyDown(true);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false);
        level.getBlockState(at).useWithoutItem(level, ann, hit);
        assertFalse(radio.on() || level.getBlockState(at).getValue(RadioBlock.LIT));
        level.getBlockState(at).useWithoutItem(level, ann, hit);
        assertTrue(radio.on() && level.getBlockState(at).getValue(RadioBlock.LIT));
        // Nothing broadcasts on 917, so switching on reports static.
        assertEquals("91.7 · static", ann.receivedMessages().getLast().getString());

        tick(20);
        // With no station on its frequency the radio reports noSignal at 917, not stop.
        assertEquals(StationStatePayload.noSignal(at, 917), last(s -> s.radio().equals(at)));
        // Breaking the radio sends stop for its position.
        level.destroyBlock(at, false);
        tick(20);
        assertEquals(StationStatePayload.stop(at), last(s -> s.radio().equals(at)));
    }

    /** Use switches a pocket radio; a payload for an empty hand, off the dial or with pocket radios off is refused. */
    @Test
    void pocketRadioRules() {
        ann.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BroadcastRegistry.POCKET_RADIO.get()));
        // Using the item switches power, so this use and the last one bracket the refused
        // payloads.
        ann.getMainHandItem().use(level, ann, InteractionHand.MAIN_HAND);
        assertTrue(PocketRadioItem.state(ann.getMainHandItem()).on());
        // Refused in turn: the off hand is empty, 2000 is off the dial, and with pocket radios
        // switched off even a good payload changes nothing and nothing plays.
        PacketDistributor.sendToServer(new TunePocketRadioPayload(InteractionHand.OFF_HAND, 1006, true));
        PacketDistributor.sendToServer(new TunePocketRadioPayload(InteractionHand.MAIN_HAND, 2000, true));
        CommonConfig.POCKET_RADIO.set(false);
        try {
            PacketDistributor.sendToServer(new TunePocketRadioPayload(InteractionHand.MAIN_HAND, 1006, true));
            assertTrue(PocketRadioItem.playing(ann).isEmpty());
        } finally {
            // Restored in finally so later code finds pocket radios enabled.
            CommonConfig.POCKET_RADIO.set(true);
        }
        // None of the refused payloads moved the radio off 917 or switched it off.
        assertEquals(new PocketRadioState(917, true), PocketRadioItem.state(ann.getMainHandItem()));
        ann.getMainHandItem().use(level, ann, InteractionHand.MAIN_HAND);
        assertFalse(PocketRadioItem.state(ann.getMainHandItem()).on());
    }

    /** A station on the air with one tape, named; returns the tape's song id. */
    private String station(BlockPos pos, int frequency, String name) {
        level.setBlockAndUpdate(pos, BroadcastRegistry.STATION.get().defaultBlockState());
        StationBlockEntity station = (StationBlockEntity) level.getBlockEntity(pos);
        // A one-track song titled Night Drive, stored so the tape carries a library id.
        Song song = new Song("Night Drive", "Tests", 60, 4, 0, 1, List.of(new Track(TrackKind.PITCH, "groovy:keys",
                100, List.of(new Pattern(List.of(new Note(0, 16, 100, List.of(60, 64, 67))))), List.of(1))));
        SongLibrary.StoreResult stored = SongLibrary.of(host.server).store(null, song);
        ItemStack tape = new ItemStack(SongRegistry.TAPE.get());
        tape.set(SongRegistry.TAPE_CONTENTS.get(), TapeContents.of(stored.id().orElseThrow(), stored.song().orElseThrow()));
        station.tapes().setStackInSlot(0, tape);
        // IGNORE means the station broadcasts without needing redstone, as the station tests'
        // switch to ON_WHILE_POWERED shows.
        station.apply(frequency, name, RedstoneMode.IGNORE, true, false);
        // The hex of the song id is the form that StationStatePayload.songId is compared against.
        return stored.id().orElseThrow().hex();
    }

    /**
     * Runs whole server ticks. PacketDistributor records the payloads sent along the way, per
     * player.
     */
    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            host.server.tickServer();
        }
    }

    /**
     * Returns the newest recorded state payload for Ann that passes the filter. getLast throws if
     * none did, which fails the test.
     */
    private StationStatePayload last(Predicate<StationStatePayload> which) {
        return PacketDistributor.sentTo(ann).stream().filter(p -> p instanceof StationStatePayload)
                .map(StationStatePayload.class::cast).filter(which).toList().getLast();
    }
}
