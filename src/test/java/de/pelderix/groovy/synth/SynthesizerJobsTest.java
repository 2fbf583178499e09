/*
 * Tests the synthesizer's song save and song request network jobs on one game server shared by the
 * whole class. Each test places a synthesizer at its own block position and spawns a player whose
 * name comes from that position's z. It opens the block with a blank tape shift-clicked in.
 * Payloads go out through PacketDistributor as if from that player's client, and the reply is the
 * last payload the server sent the player. Saves first tick through the cooldown, and tests that
 * change ServerConfig restore it, because the server, world and config all carry over from test to
 * test.
 */
package de.pelderix.groovy.synth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.config.ServerConfig;
import de.pelderix.groovy.logic.song.Note;
import de.pelderix.groovy.logic.song.Pattern;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongBinary;
import de.pelderix.groovy.logic.song.SongId;
import de.pelderix.groovy.logic.song.Track;
import de.pelderix.groovy.logic.song.TrackKind;
import de.pelderix.groovy.net.SaveSongPayload;
import de.pelderix.groovy.net.SongDataPayload;
import de.pelderix.groovy.net.SongMissingPayload;
import de.pelderix.groovy.net.SongNetwork;
import de.pelderix.groovy.net.SongRequestPayload;
import de.pelderix.groovy.net.SongSavedPayload;
import de.pelderix.groovy.song.SongLibrary;
import de.pelderix.groovy.song.SongRegistry;
import de.pelderix.groovy.song.TapeContents;

import host.GameHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SynthesizerJobsTest {
    @TempDir
    static Path dir;
    static GameHost host;
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        // The world lives in the class's temp dir, so each run of this class starts from a new
        // world.
        host = GameHost.start("--world", dir.resolve("world").toString());
        level = host.server.overworld();
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** A player at x 0.5 with the synthesizer at {@code pos} open and a blank tape shift-clicked into its slot. */
    private static ServerPlayer atSynth(BlockPos pos) {
        level.setBlockAndUpdate(pos, SynthRegistry.SYNTHESIZER.get().defaultBlockState());
        ServerPlayer p = new ServerPlayer(host.server, level,
                new GameProfile(UUID.randomUUID(), "Ada" + pos.getZ()), ClientInformation.createDefault());
        level.addFreshEntity(p);
        // Using the block without an item opens its menu; the first test checks that containerMenu
        // is then a SynthesizerMenu.
        level.getBlockState(pos).useWithoutItem(level, p, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        p.getInventory().setItem(0, new ItemStack(SongRegistry.BLANK_TAPE.get()));
        // Shift-clicks menu slot 28; the first test checks that the blank tape from inventory slot
        // 0 ends up as the synthesizer's tape.
        p.containerMenu.quickMoveStack(p, 28);
        return p;
    }

    private static Song song(String title, int pitch) {
        // One pitch track with one pattern holding one note. Title and pitch vary per test so
        // songs encode differently, and the cap test relies on equal arguments encoding to the
        // same id.
        Track keys = new Track(TrackKind.PITCH, "groovy:keys", 100,
                List.of(new Pattern(List.of(new Note(0, 4, 100, List.of(pitch))))), List.of(1));
        return new Song(title, "", 120, 4, 0, 1, List.of(keys));
    }

    /** Sends a payload from the player's client and returns the server's reply. */
    private static <T extends CustomPacketPayload> T send(ServerPlayer p, CustomPacketPayload payload, Class<T> reply) {
        // Marks p as the sender for sendToServer. The reply is read back from what was sent to p;
        // getLast throws if nothing was sent, and cast throws if the reply is another payload
        // type, so either fails the test.
        PacketDistributor.localPlayer = p;
        PacketDistributor.sendToServer(payload);
        return reply.cast(PacketDistributor.sentTo(p).getLast());
    }

    private static SongSavedPayload save(ServerPlayer p, BlockPos pos, byte[] song) {
        // Ticks through the whole save cooldown first so the save is not refused as too fast; use
        // send directly, without these ticks, to test that refusal.
        for (int i = 0; i < ServerConfig.SONGS_SAVE_COOLDOWN_TICKS.get(); i++) {
            host.server.tickServer();
        }
        return send(p, new SaveSongPayload(pos, song), SongSavedPayload.class);
    }

    private static TapeContents tapeAt(BlockPos pos) {
        // Reads the tape data from the block entity's slot, which is where a save writes it.
        return ((SynthesizerBlockEntity) level.getBlockEntity(pos)).tape().get(SongRegistry.TAPE_CONTENTS.get());
    }

    @Test
    void aSavedSongIsStoredNamedByTheTapeAndServedById() {
        BlockPos pos = new BlockPos(2, 0, 0);
        ServerPlayer p = atSynth(pos);
        // Checks the setup from atSynth: the menu is open and its tape is still blank before any
        // save.
        assertTrue(p.containerMenu instanceof SynthesizerMenu menu && menu.tape().is(SongRegistry.BLANK_TAPE.get()));

        SongSavedPayload saved = save(p, pos, SongBinary.encode(song("Rain on Glass", 60)));
        assertTrue(saved.ok(), saved.message());
        // The reply carries the id as a hex string, and it must parse back into a SongId.
        SongId id = SongId.parse(saved.songId()).orElseThrow();
        // The file sits in a subfolder named by the id's first two hex digits, named as the hex
        // plus .grv.
        assertTrue(Files.isRegularFile(SongLibrary.folder(host.server).resolve(id.hex().substring(0, 2))
                .resolve(id.hex() + ".grv")));
        // The save turns the blank tape into a written tape, carrying the title, the saver's name
        // and values from the song.
        assertTrue(((SynthesizerBlockEntity) level.getBlockEntity(pos)).tape().is(SongRegistry.TAPE.get()));
        assertEquals(new TapeContents(id, "Rain on Glass", "Ada0", 1, 120), tapeAt(pos));

        // A request for a stored id answers with the song's bytes, and SongId.of on those bytes
        // gives the same id back.
        assertEquals(id, SongId.of(send(p, new SongRequestPayload(id), SongDataPayload.class).song()));
        SongId unknown = new SongId("0".repeat(32));
        // An unknown id is answered missing, echoing the id, with busy false.
        assertEquals(new SongMissingPayload(unknown, false), send(p, new SongRequestPayload(unknown), SongMissingPayload.class));
    }

    /** Saving a song to a tape earns Label It, and the server announces it on the console. */
    @Test
    void aSavedSongEarnsLabelItAnnounced() {
        BlockPos pos = new BlockPos(2, 0, 5);
        ServerPlayer p = atSynth(pos);
        AdvancementHolder labelIt = host.server.getAdvancements().get(Groovy.id("label_it"));
        assertFalse(p.getAdvancements().getOrStartProgress(labelIt).isDone());
        // System.out is swapped for a buffer around the save only, and the finally restores it so
        // a failed save does not leave the console captured for later tests.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            assertTrue(save(p, pos, SongBinary.encode(song("Label Me", 64))).ok());
        } finally {
            System.setOut(console);
        }
        assertTrue(p.getAdvancements().getOrStartProgress(labelIt).isDone());
        // The announcement names Ada5, the player atSynth made at z 5; the captured text is the
        // failure message.
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("Ada5 has made the advancement [Label It]"), printed.toString());
    }

    @Test
    void aSaveIsRefusedForEachBrokenRule() {
        BlockPos pos = new BlockPos(2, 0, 1);
        ServerPlayer p = atSynth(pos);
        // Each case below breaks one rule while the earlier ones hold, so each refusal names the
        // rule that broke.
        byte[] good = SongBinary.encode(song("Refused", 62));

        // Three bytes that do not decode as a song.
        assertEquals(SongNetwork.INVALID, save(p, pos, new byte[] {1, 2, 3}).message());
        // One block up there is no synthesizer.
        assertEquals(SongNetwork.NOTHING_TO_SAVE_ON, save(p, pos.above(), good).message());
        // About 18 blocks from the synthesizer's centre at x 2.5, out of reach; the player moves
        // back before the next case.
        p.moveTo(20.5, 0, 0.5);
        assertEquals(SongNetwork.TOO_FAR, save(p, pos, good).message());
        p.moveTo(0.5, 0, 0.5);
        ((SynthesizerBlockEntity) level.getBlockEntity(pos)).tapeSlot().setStackInSlot(0, ItemStack.EMPTY);
        assertEquals(SongNetwork.NOT_NOW, save(p, pos, good).message());
        // Sent with no ticks since the last save attempt, so the cooldown refuses it as too fast.
        assertEquals(SongNetwork.TOO_FAST, send(p, new SaveSongPayload(pos, good), SongSavedPayload.class).message());
        // None of the refused saves stored the good song.
        assertFalse(SongLibrary.of(host.server).contains(SongId.of(good)));
    }

    @Test
    void theCapPerPlayerHoldsButAStoredSongStillPasses() {
        BlockPos pos = new BlockPos(2, 0, 2);
        ServerPlayer p = atSynth(pos);
        // The config is shared, so the finally resets it to its default for later tests.
        ServerConfig.SONGS_MAX_PER_PLAYER.set(1);
        try {
            SongSavedPayload first = save(p, pos, SongBinary.encode(song("One", 64)));
            assertTrue(first.ok(), first.message());
            // A second, different song from the same player is over the cap of 1, and the tape
            // keeps the first song's id.
            assertEquals(SongNetwork.LIBRARY_FULL, save(p, pos, SongBinary.encode(song("Two", 65))).message());
            assertEquals(first.songId(), tapeAt(pos).id().hex());
            // The same bytes give the first song's id, which is already stored, so the cap does
            // not block it.
            assertTrue(save(p, pos, SongBinary.encode(song("One", 64))).ok());
            // A new player, Ada3, at a new synthesizer one block south has a cap of their own.
            assertTrue(save(atSynth(pos.south()), pos.south(), SongBinary.encode(song("Two", 65))).ok());
        } finally {
            ServerConfig.SONGS_MAX_PER_PLAYER.set(ServerConfig.SONGS_MAX_PER_PLAYER.getDefault());
        }
    }

    @Test
    void requestsPastTwentyASecondAreAnsweredBusy() {
        ServerPlayer p = atSynth(new BlockPos(2, 0, 4));
        SongRequestPayload ask = new SongRequestPayload(new SongId("1".repeat(32)));
        // The first REQUESTS_PER_SECOND requests are answered normally: missing, not busy.
        for (int i = 0; i < SongNetwork.REQUESTS_PER_SECOND; i++) {
            assertFalse(send(p, ask, SongMissingPayload.class).busy());
        }
        // One more request in the same tick is answered busy.
        assertTrue(send(p, ask, SongMissingPayload.class).busy());
        // A single server tick is enough for requests to be let through again.
        host.server.tickServer();
        assertFalse(send(p, ask, SongMissingPayload.class).busy());
    }
}
