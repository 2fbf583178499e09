package de.pelderix.groovy.song;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.logic.song.JsonResult;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongId;
import de.pelderix.groovy.logic.song.SongJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * The demo songs: song files read from the server resources under {@code data/<namespace>/demo_songs/*.json},
 * that turn up as tapes in {@link DemoTapeLootModifier}.
 *
 * <p>All files are read into memory when the server resources reload; a file that can't be read or isn't a valid
 * song is skipped with a log message, every other song stays.</p>
 */
public final class DemoTapes {
    private DemoTapes() {
    }

    /** A demo song, named by the resource location of its file. */
    public record Demo(ResourceLocation file, Song song) {
    }

    /**
     * Replaced as a whole by the reload listener and read from loot rolls and seeding, so readers
     * always see one complete list.
     */
    private static volatile List<Demo> songs = List.of();

    public static List<Demo> songs() {
        return songs;
    }

    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new Loader());
    }

    public static void onServerStarted(ServerStartedEvent event) {
        // Stores every demo song once the world is up; songs already in the library count as
        // stored and aren't written again.
        seed(event.getServer());
    }

    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // no single player means the sync goes to everyone, as after a reload
        if (event.getPlayer() == null) seed(event.getPlayerList().getServer());
    }

    /** Forgets the songs, returning the module to "no demo songs loaded". */
    public static void clear() {
        songs = List.of();
    }

    /**
     * Seeds every demo song into the world's song library, so demo tapes play from binary files like all others.
     *
     * @return how many demo songs were stored or already in the library
     */
    public static int seed(MinecraftServer server) {
        SongLibrary library = SongLibrary.of(server);
        int stored = 0;
        for (Demo demo : songs) {
            // No author, so demo songs count against no player's limit.
            SongLibrary.StoreResult r = library.store(null, demo.song());
            if (r.ok()) {
                stored++;
            } else {
                Groovy.LOGGER.warn("Demo song {} not stored in the library: {}", demo.file(), r.error());
            }
        }
        if (stored > 0) Groovy.LOGGER.debug("{} demo songs in the library", stored);
        return stored;
    }

    /**
     * A tape playing a random demo song, or nothing if no demo song is known or it can't be stored. The song is
     * stored in the library without an author.
     */
    public static Optional<ItemStack> randomTape(MinecraftServer server, RandomSource random) {
        // Read the field once, so the empty check and the pick use the same list even if a reload
        // replaces it meanwhile.
        List<Demo> all = songs;
        if (all.isEmpty()) return Optional.empty();
        // nextInt(size) gives 0 to size - 1; the empty check above ensures size is at least 1.
        Song song = all.get(random.nextInt(all.size())).song();
        SongLibrary.StoreResult r = SongLibrary.of(server).store(null, song);
        if (!r.ok()) return Optional.empty();
        // A stored result always carries both id and song, so neither orElseThrow fails after
        // ok().
        return Optional.of(tape(r.id().orElseThrow(), r.song().orElseThrow()));
    }

    /** A finished tape for a song, identified by its id. */
    public static ItemStack tape(SongId id, Song song) {
        ItemStack stack = new ItemStack(SongRegistry.TAPE.get());
        stack.set(SongRegistry.TAPE_CONTENTS.get(), TapeContents.of(id, song));
        return stack;
    }

    /** Reads all demo song files, skipping and naming the ones that don't read. */
    static final class Loader extends SimpleJsonResourceReloadListener {
        Loader() {
            // The folder name under data/<namespace>/ that the files are read from.
            super(new Gson(), "demo_songs");
        }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager,
                             ProfilerFiller profiler) {
            List<Demo> read = new ArrayList<>();
            // Sorted by resource location, so the list order doesn't depend on the order of the
            // incoming map.
            for (var file : new TreeMap<>(files).entrySet()) {
                // The parsed element is turned back into JSON text for the song reader.
                JsonResult r = SongJson.read(file.getValue().toString());
                if (r.ok()) {
                    read.add(new Demo(file.getKey(), r.song().orElseThrow()));
                } else {
                    Groovy.LOGGER.error("Demo song {} can't be read and is left out: {}",
                            file.getKey(), String.join("; ", r.errors()));
                }
            }
            // Published in one step as an unmodifiable list; if every file fails, the list becomes
            // empty.
            songs = List.copyOf(read);
        }
    }
}
