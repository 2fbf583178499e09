/*
 * Registers the song packets and serves them on the server: saving a song a player uploads at a
 * block, and answering requests for stored song bytes. Both paths use per-player state held in two
 * concurrent maps keyed by player UUID, a last-save tick for the cooldown and a rate limiter for
 * requests; logging out or clearAll drops that state. save runs the cooldown, range, receiver and
 * permission checks first, then decodes, signs with the player's name and stores through
 * SongLibrary, returning a SongSavedPayload whether it succeeds or not. The client-bound handlers
 * pass their payloads on to ClientSongs.
 */
package de.pelderix.groovy.net;

import de.pelderix.groovy.advancement.GroovyTriggers;
import de.pelderix.groovy.client.song.ClientSongs;
import de.pelderix.groovy.config.ServerConfig;
import de.pelderix.groovy.logic.live.LiveRateLimiter;
import de.pelderix.groovy.logic.song.DecodeResult;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongBinary;
import de.pelderix.groovy.logic.song.SongId;
import de.pelderix.groovy.song.SongLibrary;
import de.pelderix.groovy.song.SongSaveReceiver;
import de.pelderix.groovy.song.TapeContents;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Server side of the song library's wire.
 *
 * <h2>Errors travel as text keys</h2>
 * Save results carry translation keys rather than text, so the receiving
 * client renders them in its own language.
 *
 * <h2>Range and anti-flood</h2>
 * A save needs the player within {@link #REACH} of the block and is limited by
 * a configurable cooldown; song requests are limited per player by a token
 * bucket.
 */
public final class SongNetwork {

    /** Maximum distance from the player to the block's centre for a save. */
    public static final double REACH = 8.0;

    /** Song requests per player per second. */
    public static final int REQUESTS_PER_SECOND = 20;

    public static final String SAVED = "groovy.save.saved";
    public static final String TOO_FAST = "groovy.save.too_fast";
    public static final String TOO_FAR = "groovy.save.too_far";
    public static final String NOTHING_TO_SAVE_ON = "groovy.save.nothing_to_save_on";
    public static final String NOT_NOW = "groovy.save.not_now";
    public static final String INVALID = "groovy.save.invalid";
    public static final String LIBRARY_FULL = "groovy.save.library_full";
    public static final String FAILED = "groovy.save.failed";

    /**
     * Server tick of each player's latest save attempt that got past the cooldown, including
     * attempts later refused for range, receiver or decoding.
     */
    private static final Map<UUID, Integer> LAST_SAVE = new ConcurrentHashMap<>();
    /**
     * Filled lazily on a player's first request; forget and clearAll empty it together with
     * LAST_SAVE.
     */
    private static final Map<UUID, LiveRateLimiter> REQUESTS = new ConcurrentHashMap<>();

    private SongNetwork() {
    }

    public static void init(IEventBus modBus) {
        modBus.addListener(SongNetwork::register);
        // Removing a player's entries at logout stops both maps from growing with every player who
        // has joined.
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class,
                event -> forget(event.getEntity().getUUID()));
    }

    private static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");

        registrar.playToServer(SaveSongPayload.TYPE, SaveSongPayload.STREAM_CODEC, SongNetwork::onSave);
        registrar.playToServer(SongRequestPayload.TYPE, SongRequestPayload.STREAM_CODEC, SongNetwork::onRequest);

        // The client-bound handlers only forward to ClientSongs; the server-bound ones answer
        // through ctx.reply.
        registrar.playToClient(SongSavedPayload.TYPE, SongSavedPayload.STREAM_CODEC,
                (payload, ctx) -> ClientSongs.onSaved(payload));
        registrar.playToClient(SongDataPayload.TYPE, SongDataPayload.STREAM_CODEC,
                (payload, ctx) -> ClientSongs.onData(payload));
        registrar.playToClient(SongMissingPayload.TYPE, SongMissingPayload.STREAM_CODEC,
                (payload, ctx) -> ClientSongs.onMissing(payload));
    }

    /** Forgets every player's cooldown and request bucket. */
    public static void clearAll() {
        LAST_SAVE.clear();
        REQUESTS.clear();
    }

    private static void forget(UUID player) {
        LAST_SAVE.remove(player);
        REQUESTS.remove(player);
    }

    private static void onSave(SaveSongPayload payload, IPayloadContext ctx) {
        if (ctx.player() instanceof ServerPlayer player) {
            // Payloads whose context has no ServerPlayer are ignored; the result goes back over
            // the same connection.
            ctx.reply(save(player, payload, BLOCK_ENTITIES));
        }
    }

    /** Finds the receiver at a position, if there is one. */
    @FunctionalInterface
    public interface Receivers {
        @Nullable SongSaveReceiver at(ServerLevel level, BlockPos pos);
    }

    /** The production receivers: a block entity that implements {@link SongSaveReceiver}. */
    public static final Receivers BLOCK_ENTITIES =
            (level, pos) -> level.getBlockEntity(pos) instanceof SongSaveReceiver receiver ? receiver : null;

    /**
     * Saves a song sent by a player at a block. Cooldown, range and receiver
     * checks come before the song is decoded.
     */
    public static SongSavedPayload save(ServerPlayer player, SaveSongPayload payload, Receivers receivers) {
        BlockPos pos = payload.pos();
        // Times are server tick counts, so the cooldown is measured in ticks.
        int now = player.server.getTickCount();
        // Uses the config default when the server config has not been loaded.
        int cooldown = ServerConfig.SPEC.isLoaded()
                ? ServerConfig.SONGS_SAVE_COOLDOWN_TICKS.get()
                : ServerConfig.SONGS_SAVE_COOLDOWN_TICKS.getDefault().intValue();
        Integer last = LAST_SAVE.get(player.getUUID());
        // Refuses while fewer than cooldown ticks have passed since the last save: with cooldown
        // 40 and last 100, now 130 gives 30 and TOO_FAST, while now 140 gives 40 and passes. If
        // the tick count is below the stored one, the check passes instead of blocking the player.
        if (cooldown > 0 && last != null && now - last < cooldown && now >= last) {
            return refused(pos, TOO_FAST);
        }
        // Recorded before the remaining checks, so an attempt refused for range, receiver or
        // decoding also starts the cooldown.
        LAST_SAVE.put(player.getUUID(), now);

        ServerLevel level = player.serverLevel();
        // Compares squared distances from the block centre, 64 for a REACH of 8, so no square root
        // is needed; an unloaded position is refused as too far.
        if (!level.isLoaded(pos) || player.distanceToSqr(Vec3.atCenterOf(pos)) > REACH * REACH) {
            return refused(pos, TOO_FAR);
        }
        SongSaveReceiver recorder = receivers.at(level, pos);
        if (recorder == null) {
            return refused(pos, NOTHING_TO_SAVE_ON);
        }
        if (!recorder.canSave(player)) {
            return refused(pos, NOT_NOW);
        }

        DecodeResult decoded = SongBinary.decode(payload.song());
        // Every result other than Success is reported as INVALID, whatever its kind.
        if (!(decoded instanceof DecodeResult.Success success)) {
            return refused(pos, INVALID);
        }
        Song signed = SongLibrary.withAuthor(success.song(), player.getGameProfile().getName());

        SongLibrary library = SongLibrary.of(player.server);
        SongId id = SongId.of(signed);
        // A song whose id is already in the library can still be saved when the player is at the
        // limit; only a new id is refused.
        if (!library.contains(id) && library.isFull(player.getUUID())) {
            return refused(pos, LIBRARY_FULL);
        }
        SongLibrary.StoreResult stored = library.store(player, signed);
        if (!stored.ok()) {
            return refused(pos, FAILED);
        }
        // The receiver is told only after a successful store, with the id and song that the
        // library returned.
        recorder.onSongSaved(player, TapeContents.of(stored.id().get(), stored.song().get()));
        GroovyTriggers.fire(GroovyTriggers.SAVED_SONG, player);

        return new SongSavedPayload(pos, true, stored.id().get().hex(), SAVED);
    }

    private static SongSavedPayload refused(BlockPos pos, String key) {
        return new SongSavedPayload(pos, false, "", key);
    }

    private static void onRequest(SongRequestPayload payload, IPayloadContext ctx) {
        if (ctx.player() instanceof ServerPlayer player) {
            ctx.reply(answer(player, payload.id()));
        }
    }

    public static CustomPacketPayload answer(ServerPlayer player, SongId id) {
        int now = player.server.getTickCount();
        // Each player gets a LiveRateLimiter built with REQUESTS_PER_SECOND; a refused request is
        // answered with a busy SongMissingPayload rather than dropped.
        if (!REQUESTS.computeIfAbsent(player.getUUID(), k -> new LiveRateLimiter(REQUESTS_PER_SECOND)).tryAcquire(now)) {
            return new SongMissingPayload(id, true);
        }
        // An id the library holds no bytes for yields a SongMissingPayload that is not busy; the
        // explicit type argument lets both branches share the CustomPacketPayload type.
        return SongLibrary.of(player.server).bytes(id)
                .<CustomPacketPayload>map(bytes -> new SongDataPayload(id, bytes))
                .orElseGet(() -> new SongMissingPayload(id, false));
    }
}
