/*
 * Drives the mod's client side against a server started once for the whole class. One ServerPlayer
 * and one LocalPlayer share a GameProfile, and PacketDistributor.localPlayer links them so that
 * client payloads reach that server player. Blocks are placed on the server and mirrored to the
 * client level with sync; open and screen then rebuild the server's menu on the client and show
 * its registered screen, and click presses a widget found by its translated label. All state is
 * static, so the tests share one level and one SongLibrary, and each test uses its own block
 * positions and song titles.
 */
package de.pelderix.groovy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.mojang.authlib.GameProfile;

import de.pelderix.groovy.broadcast.BroadcastRegistry;
import de.pelderix.groovy.client.live.LiveClient;
import de.pelderix.groovy.client.screen.RadioScreen;
import de.pelderix.groovy.client.screen.StationScreen;
import de.pelderix.groovy.client.song.ClientSongs;
import de.pelderix.groovy.client.synth.SongEditorScreen;
import de.pelderix.groovy.client.synth.SynthesizerScreen;
import de.pelderix.groovy.live.LiveSessions;
import de.pelderix.groovy.live.LiveText;
import de.pelderix.groovy.logic.song.Note;
import de.pelderix.groovy.logic.song.Pattern;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongBinary;
import de.pelderix.groovy.logic.song.SongId;
import de.pelderix.groovy.logic.song.Track;
import de.pelderix.groovy.logic.song.TrackKind;
import de.pelderix.groovy.net.SongDataPayload;
import de.pelderix.groovy.net.SongMissingPayload;
import de.pelderix.groovy.radio.PocketRadioItem;
import de.pelderix.groovy.radio.RadioBlockEntity;
import de.pelderix.groovy.song.SongLibrary;
import de.pelderix.groovy.song.SongRegistry;
import de.pelderix.groovy.song.TapeContents;
import de.pelderix.groovy.station.StationBlockEntity;
import de.pelderix.groovy.synth.SynthRegistry;
import de.pelderix.groovy.synth.SynthText;
import de.pelderix.groovy.synth.SynthesizerBlockEntity;

import host.GameHost;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's screens, song cache and audio engine, on a client joined to the started server. */
class ClientJobsTest {
    private static final Minecraft MC = Minecraft.getInstance();
    @TempDir
    static Path dir;
    static GameHost host;
    static ServerLevel level;
    static ServerPlayer player;

    /**
     * Runs once before all tests. The server must be up before the player is built, and MC.level
     * must be set before the LocalPlayer is created on it.
     */
    @BeforeAll
    static void start() throws Exception {
        host = GameHost.start("--world", dir.resolve("world").toString(), "--client");
        level = host.server.overworld();
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Tester");
        player = new ServerPlayer(host.server, level, profile, ClientInformation.createDefault());
        // The player gets a connection before any payload is sent to it.
        player.connection = new ServerGamePacketListenerImpl();
        level.addFreshEntity(player);
        // The player is added to the player list as well as the level, so lookups through the
        // player list find the tester.
        host.server.getPlayerList().getPlayers().add(player);
        // Payloads sent from the client are handled as coming from this server player.
        PacketDistributor.localPlayer = player;
        ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD);
        MC.level = clientLevel;
        MC.player = new LocalPlayer(clientLevel, profile, new ClientPacketListener(host.server.registryAccess()));
    }

    /**
     * Clears the screen first, so the open screen's close handling still sees the player and
     * level; only then is the client unhooked and the server stopped.
     */
    @AfterAll
    static void stop() {
        MC.setScreen(null);
        MC.player = null;
        MC.level = null;
        PacketDistributor.localPlayer = null;
        host.stop();
    }

    @Test
    void screensOpenForTheirMenusAndSendTheirPayloads() {
        BlockPos stationAt = new BlockPos(2, 0, 0);
        StationBlockEntity station = place(stationAt, BroadcastRegistry.STATION.get());
        // Frequencies count in tenths: 950 plus the +1.0 button gives 960, and the radio's +0.1
        // then takes 960 to 961.
        station.setFrequency(950);
        station.tapes().setStackInSlot(0, tape(song("On Air")));
        // The client block entity needs the server's state before the screen reads it.
        sync(stationAt);
        Screen screen = open(stationAt, BroadcastRegistry.STATION_MENU.get());
        assertInstanceOf(StationScreen.class, screen);
        click(screen, "+1.0");
        // The button labelled with the closed-hoppers key switches automation on.
        click(screen, "screen.groovy.station.hoppers.closed");
        assertEquals(960, station.frequency());
        assertTrue(station.automation());

        BlockPos radioAt = new BlockPos(0, 0, 2);
        RadioBlockEntity radio = place(radioAt, BroadcastRegistry.RADIO.get());
        // Tuned to the station's new frequency and switched on, so the button shows the on label,
        // and clicking it turns the radio off.
        radio.tune(960, true);
        sync(radioAt);
        screen = open(radioAt, BroadcastRegistry.RADIO_MENU.get());
        assertInstanceOf(RadioScreen.class, screen);
        click(screen, "+0.1");
        click(screen, "screen.groovy.radio.on");
        assertEquals(961, radio.frequency());
        assertFalse(radio.on());

        BlockPos synthAt = new BlockPos(-2, 0, 0);
        SynthesizerBlockEntity synth = place(synthAt, SynthRegistry.SYNTHESIZER.get());
        // A blank tape in the desk's slot gives the editor something to save onto.
        synth.tapeSlot().setStackInSlot(0, new ItemStack(SongRegistry.BLANK_TAPE.get()));
        Screen desk = open(synthAt, SynthRegistry.SYNTHESIZER_MENU.get());
        assertInstanceOf(SynthesizerScreen.class, desk);
        click(desk, SynthText.OPEN_EDITOR);
        Screen editor = MC.screen;
        assertInstanceOf(SongEditorScreen.class, editor);
        // Lays the editor out at 427 by 240 before clicking, so the widget bounds that click uses
        // come from a known screen size.
        editor.init(MC, 427, 240);
        click(editor, SynthText.DEMO);
        click(editor, SynthText.SAVE);
        TapeContents saved = synth.tapeSlot().getStackInSlot(0).get(SongRegistry.TAPE_CONTENTS.get());
        // The tape carries only an id, and the server's library must resolve that id to a stored
        // song.
        assertTrue(saved != null && SongLibrary.of(host.server).get(saved.id()).isPresent(), "the tape names a stored song");
        assertTrue(ClientSongs.cached(saved.id()).isPresent(), "the editor caches what it saved");
        click(editor, SynthText.DONE);
        // DONE goes back to the same desk screen rather than building a new one.
        assertEquals(desk, MC.screen);

        // Going live from the desk has to show on both sides: in the client's live status and in
        // the server's session list, with the named station marked live.
        click(desk, LiveText.BUTTON);
        assertTrue(LiveClient.live() && LiveSessions.isLive(player.getUUID()), "live: " + LiveClient.status());
        assertTrue(((StationBlockEntity) level.getBlockEntity(LiveClient.status().station())).live());
        MC.screen.tick();
        click(MC.screen, LiveText.STOP);
        assertFalse(LiveSessions.isLive(player.getUUID()));
    }

    @Test
    void theSongCacheFetchesVerifiesAndCaches() {
        Song song = song("Fetched");
        // The stored song's id is the key the client asks the server for.
        SongId id = SongLibrary.of(host.server).store(null, song).id().orElseThrow();
        List<Song> got = new ArrayList<>();
        // got is checked straight after this call, so the request, the server's answer and the
        // callback all finish inside it.
        ClientSongs.request(id, got::add);
        assertEquals(List.of("Fetched"), got.stream().map(Song::title).toList());
        assertTrue(ClientSongs.cached(id).isPresent());
    }

    @Test
    void missingForeignAndBusyAnswersAreNotCached() {
        SongId unknown = SongId.of(song("Nowhere"));
        // Counts what the player has already been sent, so the check below sees only the answers
        // to these requests.
        int sent = PacketDistributor.sentTo(player).size();
        // The callback must never run for a song that does not exist.
        ClientSongs.request(unknown, s -> fail("no song"));
        ClientSongs.request(unknown, s -> fail("no song"));
        assertTrue(ClientSongs.isMissing(unknown));
        // Two requests for the same unknown id bring one answer: once the id is marked missing,
        // the second request is not sent.
        assertEquals(sent + 1, PacketDistributor.sentTo(player).size(), "a missing song is asked for once");

        SongId wanted = SongId.of(song("Wanted"));
        // The bytes of "Other" arrive under the id of "Wanted"; they fail the id check, so nothing
        // is cached and the id counts as missing.
        PacketDistributor.sendToPlayer(player, new SongDataPayload(wanted, SongBinary.encode(song("Other"))));
        assertTrue(ClientSongs.cached(wanted).isEmpty() && ClientSongs.isMissing(wanted), "foreign bytes are refused");

        SongId busy = SongId.of(song("Busy"));
        // The true flag marks the answer as busy, and such an id is left open to be asked for
        // again.
        PacketDistributor.sendToPlayer(player, new SongMissingPayload(busy, true));
        assertFalse(ClientSongs.isMissing(busy), "busy is retried, not missing");
    }

    @Test
    void theAudioEngineRendersABroadcastIntoPcm() throws Exception {
        BlockPos stationAt = new BlockPos(0, 0, -3);
        StationBlockEntity station = place(stationAt, BroadcastRegistry.STATION.get());
        station.setFrequency(1001);
        station.tapes().setStackInSlot(0, tape(song("Heard")));
        RadioBlockEntity radio = place(new BlockPos(1, 0, -1), BroadcastRegistry.RADIO.get());
        radio.tune(1001, true);
        // Cleared so that only a sound started by this broadcast is counted.
        MC.getSoundManager().playing.clear();
        // Up to 40 rounds of a server tick, a client level tick and a client tick event, stopping
        // as soon as anything plays.
        for (int i = 0; i < 40 && MC.getSoundManager().playing.isEmpty(); i++) {
            host.server.tickServer();
            MC.level.tick(() -> true);
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
        assertEquals(1, MC.getSoundManager().playing.size(), "the broadcast plays");
        AudioStream stream = MC.getSoundManager().playing.getFirst().getStream(null, null, false).get();
        assertEquals(48_000f, stream.getFormat().getSampleRate());
        // 48000 bytes hold 24000 signed 16-bit samples, read little-endian.
        ByteBuffer pcm = stream.read(48_000).order(ByteOrder.LITTLE_ENDIAN);
        int peak = 0;
        // Stops when fewer than 2 bytes remain, so a trailing odd byte is never read as a sample.
        while (pcm.remaining() >= 2) {
            peak = Math.max(peak, Math.abs(pcm.getShort()));
        }
        // A peak above 1000, out of a possible 32767, tells a sounding chord apart from silence.
        assertTrue(peak > 1000, "the song sounds: peak " + peak);
    }

    @Test
    void aPendingNameGoesOutOnCloseAndThePocketDialTunesTheHeldRadio() {
        BlockPos at = new BlockPos(-2, 0, 2);
        StationBlockEntity station = place(at, BroadcastRegistry.STATION.get());
        sync(at);
        Screen screen = open(at, BroadcastRegistry.STATION_MENU.get());
        // Typing into the first edit box only sets a pending name; the station keeps its old name
        // for now.
        screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow()
                .setValue("Late Show");
        assertEquals("", station.name(), "the name waits for typing to pause");
        // Clearing the screen closes it, and closing sends the pending name at once, without
        // waiting for a pause.
        MC.setScreen(null);
        assertEquals("Late Show", station.name(), "closing sends it");

        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BroadcastRegistry.POCKET_RADIO.get()));
        // The client's hand gets a copy of the server stack, so the client screen sees the same
        // radio state.
        MC.player.setItemInHand(InteractionHand.MAIN_HAND, player.getMainHandItem().copy());
        int frequency = PocketRadioItem.state(player.getMainHandItem()).frequency();
        // Sneaking while using the pocket radio opens its dial menu; the client screen for that
        // menu is built right after.
        player.setShiftKeyDown(true);
        BroadcastRegistry.POCKET_RADIO.get().use(level, player, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        click(screen(BroadcastRegistry.RADIO_MENU.get()), "+1.0");
        // The +1.0 button adds 10 tenths, and the change lands on the state of the item in the
        // server player's hand.
        assertEquals(frequency + 10, PocketRadioItem.state(player.getMainHandItem()).frequency());
        // Emptied so that later tests, which share this player, do not start with the radio in
        // hand.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /**
     * Builds a one-track song whose single pattern holds one four-pitch note. Only the title
     * varies, and SongId.of gives different ids for different titles, which the foreign-bytes
     * check depends on.
     */
    private static Song song(String title) {
        Pattern chord = new Pattern(List.of(new Note(0, 16, 100, List.of(60, 64, 67, 72))));
        Track keys = new Track(TrackKind.PITCH, "groovy:keys", 100, List.of(chord), List.of(1));
        return new Song(title, "Tests", 120, 4, 0, 1, List.of(keys));
    }

    /**
     * Stores the song in the server's library and writes the returned id and song onto a fresh
     * tape; orElseThrow fails the test if storing did not return both.
     */
    private static ItemStack tape(Song song) {
        SongLibrary.StoreResult stored = SongLibrary.of(host.server).store(null, song);
        ItemStack stack = new ItemStack(SongRegistry.TAPE.get());
        stack.set(SongRegistry.TAPE_CONTENTS.get(), TapeContents.of(stored.id().orElseThrow(), stored.song().orElseThrow()));
        return stack;
    }

    /** Placed by the player, as BlockItem places it. */
    @SuppressWarnings("unchecked")
    private static <T> T place(BlockPos pos, Block block) {
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        // Called after the state is set, so the block entity exists when the block sets itself up
        // with the placing player.
        block.setPlacedBy(level, pos, level.getBlockState(pos), player, ItemStack.EMPTY);
        // Unchecked cast: the caller's declared type must match the block's entity, or a
        // ClassCastException is thrown at the assignment.
        return (T) level.getBlockEntity(pos);
    }

    /** The client's copy of a block, from its update tag, as the game sends it. */
    private static void sync(BlockPos pos) {
        // The state is set first, so the client block entity exists before it takes the update
        // tag.
        MC.level.setBlockAndUpdate(pos, level.getBlockState(pos));
        MC.level.getBlockEntity(pos).handleUpdateTag(level.getBlockEntity(pos).getUpdateTag(level.registryAccess()),
                level.registryAccess());
    }

    /** The player uses the block, then the menu's screen opens. */
    private static <M extends AbstractContainerMenu> Screen open(BlockPos pos, MenuType<M> type) {
        // Uses the block with no item, as a click on its top face would; this opens the server
        // menu that screen then mirrors.
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        return screen(type);
    }

    /** The client builds the menu the server opened from the data sent with it, and opens its screen. */
    private static <M extends AbstractContainerMenu> Screen screen(MenuType<M> type) {
        // Builds the client menu with container id 1 from the menuData the server player kept when
        // its menu opened.
        M menu = type.create(1, MC.player.getInventory(), player.menuData);
        // Copies each server slot's item into the client menu, which assumes both menus have the
        // same slots in the same order.
        for (int i = 0; i < menu.slots.size(); i++) {
            menu.slots.get(i).set(player.containerMenu.slots.get(i).getItem().copy());
        }
        MC.player.containerMenu = menu;
        // Looks up the screen factory registered for this menu type.
        Screen screen = RegisterMenuScreensEvent.screen(type).create(menu, MC.player.getInventory(), Component.empty());
        MC.setScreen(screen);
        return screen;
    }

    private static void click(Screen screen, String label) {
        // Labels are compared after translation, so a key given here matches a widget whose
        // message is that key's translated text.
        String text = Component.translatable(label).getString();
        AbstractWidget widget = screen.children().stream().filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast).filter(w -> w.getMessage().getString().equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError("no widget " + text));
        // Clicks one pixel in from the widget's top-left corner with button 0, the left button;
        // mouseClicked must report the click as handled.
        assertTrue(screen.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0), "clicked " + text);
    }
}
