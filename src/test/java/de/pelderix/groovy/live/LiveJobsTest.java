/*
 * Exercises live performance inside a started game server. A player opens a synthesizer and turns
 * a live set on with a toggle payload, then sends note payloads. The test reads back the status
 * and relay payloads that PacketDistributor recorded for each player. Both tests share one static
 * GameHost and its overworld, so each test builds its blocks around its own x coordinate (0 or
 * 100) and never reaches the other's station. Each fake player joins both the level and the
 * server's player list so that server-side lookups can find it. send() must set the sender before
 * every packet.
 */
package de.pelderix.groovy.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.pelderix.groovy.broadcast.BroadcastRegistry;
import de.pelderix.groovy.config.ServerConfig;
import de.pelderix.groovy.logic.live.LiveInstruments;
import de.pelderix.groovy.logic.song.TrackKind;
import de.pelderix.groovy.net.LiveNotePayload;
import de.pelderix.groovy.net.LiveRelayPayload;
import de.pelderix.groovy.net.LiveStatusPayload;
import de.pelderix.groovy.net.LiveTogglePayload;
import de.pelderix.groovy.onair.OnAirRegistry;
import de.pelderix.groovy.onair.TallyBlock;
import de.pelderix.groovy.radio.RadioBlockEntity;
import de.pelderix.groovy.station.StationBlockEntity;
import de.pelderix.groovy.synth.SynthRegistry;

import host.GameHost;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LiveJobsTest {
    /**
     * The live-table index of the keys instrument, used as the instrument field of every note
     * payload sent here.
     */
    private static final int KEYS = LiveInstruments.indexOf(TrackKind.PITCH, "groovy:keys");

    @TempDir
    static Path dir;
    static GameHost host;
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        // The world lives under the JUnit temp directory, which is why dir is static: a @BeforeAll
        // method can only see a static @TempDir.
        host = GameHost.start("--world", dir.resolve("world").toString());
        level = host.server.overworld();
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    private static ServerPlayer player(double x, double z) {
        // The name only eases reading; the random UUID keeps players distinct even when two stand
        // on the same spot, as the two performers at one synth do in the second test.
        ServerPlayer p = new ServerPlayer(host.server, level, new GameProfile(UUID.randomUUID(), "P" + (int) x + "_" + (int) z),
                ClientInformation.createDefault());
        p.connection = new ServerGamePacketListenerImpl();
        p.moveTo(x, 0, z);
        level.addFreshEntity(p);
        // Adding the player to the server's player list as well as the level lets code that walks
        // that list reach it.
        host.server.getPlayerList().getPlayers().add(p);
        return p;
    }

    private static StationBlockEntity station(BlockPos pos, int frequency) {
        level.setBlockAndUpdate(pos, BroadcastRegistry.STATION.get().defaultBlockState());
        StationBlockEntity station = (StationBlockEntity) level.getBlockEntity(pos);
        station.setFrequency(frequency);
        return station;
    }

    /** A player beside a new synthesizer at {@code pos}, with its menu opened by a click. */
    private static ServerPlayer performer(BlockPos pos) {
        level.setBlockAndUpdate(pos, SynthRegistry.SYNTHESIZER.get().defaultBlockState());
        // The performer stands one block east of the synthesizer's centre, at the same z.
        ServerPlayer p = player(pos.getX() + 1.5, pos.getZ() + 0.5);
        open(p, pos);
        return p;
    }

    private static void open(ServerPlayer p, BlockPos pos) {
        // A click on the centre of the top face with an empty hand opens the synthesizer's menu;
        // the second test calls this again to reopen it.
        level.getBlockState(pos).useWithoutItem(level, p, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private static void send(ServerPlayer p, CustomPacketPayload payload) {
        // sendToServer takes no player argument, so the sender must be set here first.
        PacketDistributor.localPlayer = p;
        PacketDistributor.sendToServer(payload);
    }

    private static LiveStatusPayload toggle(ServerPlayer p, BlockPos synth, boolean on) {
        send(p, new LiveTogglePayload(synth, on));
        // The status list keeps the replies to earlier toggles, so the newest reply is the last
        // entry.
        return sent(p, LiveStatusPayload.class).getLast();
    }

    private static <T> List<T> sent(ServerPlayer p, Class<T> type) {
        // Everything recorded for the player is filtered to one payload class, keeping the send
        // order.
        return PacketDistributor.sentTo(p).stream().filter(type::isInstance).map(type::cast).toList();
    }

    private static boolean lit(BlockPos pos) {
        return level.getBlockState(pos).getValue(TallyBlock.LIT);
    }

    @Test
    void aLiveSetIsRelayedRateLimitedAndLightsTheTallies() {
        BlockPos stationPos = new BlockPos(0, 0, 0);
        BlockPos synth = new BlockPos(3, 0, 0);
        BlockPos sign = new BlockPos(0, 0, 3);
        BlockPos mic = new BlockPos(0, 0, -3);
        BlockPos radioPos = new BlockPos(0, 0, 10);
        // Frequency 1001 is the one the radio below is tuned to, which links the radio to this
        // station.
        StationBlockEntity station = station(stationPos, 1001);
        level.setBlockAndUpdate(sign, OnAirRegistry.ON_AIR_SIGN.get().defaultBlockState());
        level.setBlockAndUpdate(mic, OnAirRegistry.BROADCAST_MICROPHONE.get().defaultBlockState());
        level.setBlockAndUpdate(radioPos, BroadcastRegistry.RADIO.get().defaultBlockState());
        ((RadioBlockEntity) level.getBlockEntity(radioPos)).tune(1001, true);
        // The listener stands 2.5 blocks past the radio; the far player stands about 300 blocks
        // away, beyond any relay.
        ServerPlayer listener = player(0.5, 12.5);
        ServerPlayer faraway = player(0.5, 300.5);
        ServerPlayer p = performer(synth);
        // After a tick with no set running, both tallies must still be dark.
        host.server.tickServer();
        assertFalse(lit(sign) || lit(mic));

        LiveStatusPayload status = toggle(p, synth, true);
        assertEquals(LiveStatus.LIVE, status.status());
        assertEquals(stationPos, status.station());
        assertEquals("", status.name(), "an unnamed station sends no name; the screen shows the frequency alone");
        assertTrue(station.live() && lit(sign) && lit(mic));

        // Forty notes at a single game time exceed the per-second cap, so only maxNotesPerSecond
        // of them reach listeners. The pitches run from 40 to 79.
        for (int i = 0; i < 40; i++) {
            send(p, new LiveNotePayload(true, 40 + i, KEYS, 80, level.getGameTime()));
        }
        List<LiveRelayPayload> heard = sent(listener, LiveRelayPayload.class);
        assertEquals(LiveSettings.maxNotesPerSecond(), heard.size());
        // Every relay names the radios that carry it; only the radio at radioPos is tuned to 1001.
        assertEquals(List.of(radioPos), heard.getFirst().radios().stream().map(LiveRelayPayload.Radio::pos).toList());
        assertTrue(sent(faraway, LiveRelayPayload.class).isEmpty());
        // Nothing is relayed back to the performer.
        assertTrue(sent(p, LiveRelayPayload.class).isEmpty());

        assertEquals(LiveStatus.ENDED, toggle(p, synth, false).status());
        // Ending the set sends the listener exactly as many further relays as were admitted, which
        // doubles the count.
        assertEquals(2 * LiveSettings.maxNotesPerSecond(), sent(listener, LiveRelayPayload.class).size());
        assertFalse(station.live() || lit(sign) || lit(mic));
    }

    @Test
    void aStartIsRefusedForEachBrokenRuleAndASetEndsWhenThePerformerLeaves() {
        // The synthesizer stands three blocks from the station, close enough to start a set.
        BlockPos synth = new BlockPos(103, 0, 0);
        StationBlockEntity station = station(new BlockPos(100, 0, 0), 1002);
        ServerPlayer p = performer(synth);
        BlockPos lonely = new BlockPos(130, 0, 0);
        // A synthesizer thirty blocks from the only station gets NO_STATION.
        assertEquals(LiveStatus.NO_STATION, toggle(performer(lonely), lonely, true).status());
        // Replacing the open menu with the inventory menu makes the next start fail with TOO_FAR,
        // so a start needs the synthesizer's menu open.
        p.containerMenu = p.inventoryMenu;
        assertEquals(LiveStatus.TOO_FAR, toggle(p, synth, true).status());
        open(p, synth);
        assertEquals(LiveStatus.LIVE, toggle(p, synth, true).status());
        // A second player at the same synthesizer is refused while the first is live.
        assertEquals(LiveStatus.TAKEN, toggle(performer(synth), synth, true).status());
        // With the cap at one, a second synthesizer beside the same station is refused as
        // BAND_FULL. The finally block restores the default so later tests see the normal cap.
        ServerConfig.LIVE_MAX_PERFORMERS.set(1);
        try {
            BlockPos second = new BlockPos(100, 0, 5);
            assertEquals(LiveStatus.BAND_FULL, toggle(performer(second), second, true).status());
        } finally {
            ServerConfig.LIVE_MAX_PERFORMERS.set(ServerConfig.LIVE_MAX_PERFORMERS.getDefault());
        }

        // This moves the performer 17 blocks past the synthesizer.
        p.moveTo(120.5, 0, 0.5);
        // Running CHECK_PERIOD ticks guarantees that at least one periodic check falls inside the
        // loop.
        for (int i = 0; i < LiveSessions.CHECK_PERIOD; i++) {
            host.server.tickServer();
        }
        // The server sends this TOO_FAR on its own; no toggle asked for it.
        assertEquals(LiveStatus.TOO_FAR, sent(p, LiveStatusPayload.class).getLast().status());
        assertFalse(LiveSessions.isLive(p.getUUID()) || station.live());
    }
}
