package de.pelderix.groovy.song;

import de.pelderix.groovy.config.ServerConfig;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongId;
import de.pelderix.groovy.logic.song.SongLimits;
import de.pelderix.groovy.logic.song.SongText;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * The song library of a server: every stored song, keyed by its hash.
 *
 * <p>Songs live under {@code <world>/data/groovy/songs/} and exist once per content, however many tape items hold
 * them. A tape points here by its hash.</p>
 *
 * <p>The library caps how many songs each player has stored. Demo songs are stored with no author and so count
 * against nobody.</p>
 */
public final class SongLibrary {
    /**
     * One library per server, kept until clearAll.
     */
    private static final Map<MinecraftServer, SongLibrary> LIBRARIES = new ConcurrentHashMap<>();

    private final SongStore store;

    private SongLibrary(Path root) {
        this.store = new SongStore(root);
    }

    /** The library of a live world, created on first use. */
    public static SongLibrary of(MinecraftServer server) {
        // computeIfAbsent creates at most one library per server, even when two threads ask at
        // once.
        return LIBRARIES.computeIfAbsent(server, s -> new SongLibrary(folder(s)));
    }

    /** The folder the songs of a server live in. */
    public static Path folder(MinecraftServer server) {
        // For example, a world path of world/. becomes world/data/groovy/songs.
        return server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("groovy").resolve("songs").normalize();
    }

    /** Drops all known libraries; they are created again on next use. */
    public static void clearAll() {
        LIBRARIES.clear();
    }

    public Optional<Song> get(SongId id) {
        return store.get(id);
    }

    /** The bytes of a song, empty if the library doesn't hold such a song. */
    public Optional<byte[]> bytes(SongId id) {
        return store.entry(id).map(SongStore.Entry::bytes);
    }

    public boolean contains(SongId id) {
        return store.contains(id);
    }

    /**
     * Stores a song.
     *
     * <p>With an {@code author}, the song carries the author's name and counts against their limit of
     * {@link ServerConfig#SONGS_MAX_PER_PLAYER} songs. Demo songs pass {@code null} and count against no one.</p>
     */
    public StoreResult store(@Nullable ServerPlayer author, Song song) {
        // The author's name is set on the song before it is stored, so it is part of what gets
        // stored.
        Song toStore = author == null ? song : withAuthor(song, author.getGameProfile().getName());
        SongStore.Result result = store.store(
                author == null ? null : author.getUUID(), toStore, maxPerPlayer());
        return switch (result) {
            case SongStore.Result.Stored stored ->
                    StoreResult.stored(stored.entry().id(), stored.entry().song());
            // FULL only comes back when an author was passed, because the store charges no one
            // else; author isn't null in that branch.
            case SongStore.Result.Refused refused -> StoreResult.refused(switch (refused.reason()) {
                case INVALID -> refused.message();
                case FULL -> "The library is full for " + author.getGameProfile().getName()
                        + ": " + refused.message();
                // The store logs the I/O details; the player only gets this general message.
                case IO -> "The server couldn't write the song to disk";
            });
        };
    }

    /** A copy of the song carrying the given player's name as its author. */
    public static Song withAuthor(Song song, String playerName) {
        // Clipped to 16, the same length TapeContents clips authors to.
        String author = SongText.clean(playerName, SongLimits.MAX_AUTHOR_CODE_POINTS);
        return new Song(song.title(), author, song.tempo(), song.beatsPerBar(),
                song.swing(), song.bars(), song.tracks());
    }

    /** Whether this player has reached the configured per-player limit. */
    public boolean isFull(UUID player) {
        int max = maxPerPlayer();
        // A limit of 0 or less means no limit. With a limit of 10, a player with 10 songs is full.
        return max > 0 && store.count(player) >= max;
    }

    public List<SongId> songsOf(UUID player) {
        return store.songsOf(player);
    }

    /** Removes everything stored for a player. */
    public int prune(UUID player) throws java.io.IOException {
        return store.prune(player);
    }

    public void clearCache() {
        store.clearCache();
    }

    /** The configured per-player limit, or its default before the spec loads. */
    public static int maxPerPlayer() {
        return ServerConfig.SPEC.isLoaded()
                ? ServerConfig.SONGS_MAX_PER_PLAYER.get()
                : ServerConfig.SONGS_MAX_PER_PLAYER.getDefault();
    }

    /** The outcome of {@link #store}: either the song with its id, or a reason it was not stored. */
    public record StoreResult(Optional<SongId> id, Optional<Song> song, String error) {
        public static StoreResult stored(SongId id, Song song) {
            return new StoreResult(Optional.of(id), Optional.of(song), "");
        }

        public static StoreResult refused(String error) {
            return new StoreResult(Optional.empty(), Optional.empty(), error);
        }

        public boolean ok() {
            // Success is decided by the id alone; stored() always sets both the id and the song.
            return id.isPresent();
        }
    }
}
