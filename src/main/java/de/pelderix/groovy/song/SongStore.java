package de.pelderix.groovy.song;

import de.pelderix.groovy.logic.song.DecodeResult;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongBinary;
import de.pelderix.groovy.logic.song.SongCanonical;
import de.pelderix.groovy.logic.song.SongId;
import de.pelderix.groovy.logic.song.SongValidator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The content-addressed song store: one file per song, named by the song's hash and grouped in subfolders by the
 * first two characters of the hash.
 *
 * <p>A song is the pair of its id and a {@code .grv} file whose bytes hash to that id: identical songs from any
 * number of tapes share one file, and a file that gets lost or corrupted fails its own check instead of answering
 * with the wrong song. An author index file per player lists that player's song ids.</p>
 *
 * <p>Writes are atomic (a temp file next to the target, forced to disk, then moved over it) so a crash can't leave
 * a half written song or index behind. Loaded indexes are kept in memory; full songs only in a small LRU cache.</p>
 *
 * <p>The store doesn't know about the server configuration; the limit is passed in with each store.</p>
 */
public final class SongStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("groovy/songs");

    /** How many full songs stay decoded in memory. */
    static final int CACHE_SIZE = 64;
    /** The file ending of a song. */
    static final String SUFFIX = ".grv";
    /** The file ending of an in-flight write; leftovers from a crash are deleted on startup. */
    static final String TEMP_SUFFIX = ".tmp";
    /** The folder holding one index file per author. */
    static final String AUTHORS = "authors";

    private final Path root;

    /** The LRU cache of full songs, touched by lookups and stores. */
    private final Map<SongId, Entry> cache = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<SongId, SongStore.Entry> eldest) {
            return size() > CACHE_SIZE;
        }
    };

    /** The ordered author indexes, loaded lazily and kept until the cache is cleared. */
    private final Map<UUID, LinkedHashSet<SongId>> authors = new HashMap<>();
    /** Song files already logged as bad, to make sure each gives one warning. */
    private final Set<SongId> reportedBad = new HashSet<>();

    public record Entry(SongId id, byte[] bytes, Song song) {
    }

    public sealed interface Result {
        /** The song is in the store, storing added it or it was there already. */
        record Stored(Entry entry, boolean added) implements Result {
        }

        /** Why the store refused a song. */
        record Refused(Reason reason, String message) implements Result {
        }
    }

    public enum Reason {INVALID, FULL, IO}

    /** A store over the folder {@code root}, which is created on first write. */
    public SongStore(Path root) {
        this.root = root;
        // Runs before any read or write, so leftovers from a crash are gone by the time the store
        // is first used.
        cleanTempFiles();
    }

    public Path root() {
        return root;
    }

    // ------------------------------------------------------------- reading

    /** The song with this id, reading, verifying and decoding its file if necessary. */
    public Optional<Entry> entry(SongId id) {
        Entry cached = cache.get(id);
        if (cached != null) return Optional.of(cached);

        byte[] bytes;
        try {
            // A missing file is an ordinary miss and isn't logged; any other read error is logged
            // once.
            bytes = Files.readAllBytes(fileOf(id));
        } catch (NoSuchFileException e) {
            return Optional.empty();
        } catch (IOException e) {
            reportBad(id, "can't be read: " + e.getMessage());
            return Optional.empty();
        }

        // a file under the wrong name would answer lookups of its id with another song
        if (!SongId.of(bytes).equals(id)) {
            reportBad(id, "holds another song (its bytes hash to " + SongId.of(bytes) + ")");
            return Optional.empty();
        }

        // Bytes that match their id can still fail to decode.
        DecodeResult decoded = SongBinary.decode(bytes);
        if (decoded instanceof DecodeResult.Success success) {
            Entry entry = new Entry(id, bytes, success.song());
            // Only verified and decoded songs are cached. Bad files are read again on each lookup
            // but logged only once.
            cache.put(id, entry);
            return Optional.of(entry);
        }
        reportBad(id, "is not a valid song: " + decoded.error());
        return Optional.empty();
    }

    public Optional<Song> get(SongId id) {
        return entry(id).map(Entry::song);
    }

    public boolean contains(SongId id) {
        return entry(id).isPresent();
    }

    // ------------------------------------------------------------- writing

    /**
     * Stores a song, optionally charged to an author's limit.
     *
     * <p>Invalid songs are refused before anything touches the filesystem. A song that is already stored is
     * reported as stored without being written again. An author at the limit is refused.</p>
     *
     * @param author  who stored it, or {@code null} for no one
     * @param cap     the per-author limit, {@code <= 0} for none; an already stored song is always accepted
     */
    public Result store(@Nullable UUID author, Song song, int cap) {
        // Normalized first, so equal songs written differently give the same bytes and the same
        // id.
        Song canonical = SongCanonical.normalize(song);
        List<String> problems = SongValidator.problems(canonical);
        // Only the first problem is reported.
        if (!problems.isEmpty()) return new Result.Refused(Reason.INVALID, problems.getFirst());

        byte[] bytes = SongBinary.encode(canonical);
        SongId id = SongId.of(bytes);
        Entry entry = new Entry(id, bytes, canonical);

        // Checked before the limit, so a song that is already stored is accepted even for a full
        // author. It is not added to that author's index.
        if (contains(id)) return new Result.Stored(entry, false);

        // With no author, or a cap of 0 or less, there is no limit. With a cap of 3, an author
        // holding 3 songs is refused.
        if (author != null && cap > 0) {
            int count = count(author);
            if (count >= cap) {
                return new Result.Refused(Reason.FULL, count + " songs stored, the cap is " + cap);
            }
        }

        try {
            // The two-character subfolder is created on demand.
            Files.createDirectories(fileOf(id).getParent());
            writeAtomically(fileOf(id), bytes);
        } catch (IOException e) {
            LOGGER.error("Couldn't write song {} to {}", id, fileOf(id), e);
            return new Result.Refused(Reason.IO, "the server couldn't write the song");
        }
        // A rewritten song clears its earlier bad report, so a later failure warns again.
        reportedBad.remove(id);
        cache.put(id, entry);

        if (author != null) {
            LinkedHashSet<SongId> ids = index(author);
            // Adding an id that is already present changes nothing, because the index is a set.
            ids.add(id);
            try {
                // The whole index file is rewritten on each store.
                writeIndex(author, ids);
            } catch (IOException e) {
                // the song itself is stored; only the index file misses it
                LOGGER.error("Couldn't write the song index of {}", author, e);
            }
        }
        return new Result.Stored(entry, true);
    }

    // --------------------------------------------------------------- index

    /** How many songs the author has stored, regardless of any limit. */
    public int count(UUID author) {
        // Ids whose song file was missing when the index loaded are not counted.
        return index(author).size();
    }

    /** All songs of an author, in the order they were stored. */
    public List<SongId> songsOf(UUID author) {
        return List.copyOf(index(author));
    }

    /**
     * Deletes every song file of an author and their index.
     *
     * @return how many song files were removed
     */
    public int prune(UUID author) throws IOException {
        LinkedHashSet<SongId> ids = index(author);
        int removed = 0;
        // Iterates over a copy because the loop removes from ids.
        for (SongId id : List.copyOf(ids)) {
            // Only files that actually existed are counted.
            if (Files.deleteIfExists(fileOf(id))) removed++;
            cache.remove(id);
            ids.remove(id);
        }
        Files.deleteIfExists(indexFile(author));
        authors.remove(author);
        return removed;
    }

    /** Drops the cached full songs and all loaded indexes without touching the files. */
    public void clearCache() {
        cache.clear();
        authors.clear();
        reportedBad.clear();
    }

    // ------------------------------------------------------------ internals

    Path fileOf(SongId id) {
        // For example, hex "ab34…" maps to root/ab/ab34….grv.
        return root.resolve(id.hex().substring(0, 2)).resolve(id.hex() + SUFFIX);
    }

    Path indexFile(UUID author) {
        return root.resolve(AUTHORS).resolve(author + ".txt");
    }

    private LinkedHashSet<SongId> index(UUID author) {
        LinkedHashSet<SongId> ids = authors.get(author);
        if (ids != null) return ids;

        ids = new LinkedHashSet<>();
        Path file = indexFile(author);
        // A missing index file means an empty index.
        if (Files.exists(file)) {
            try {
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    String text = line.strip();
                    if (text.isEmpty()) continue;
                    Optional<SongId> id = SongId.parse(text);
                    if (id.isEmpty()) {
                        LOGGER.warn("Skipping a line of {} that is no song id", file);
                        continue;
                    }
                    // ids whose song file is gone are left out
                    if (Files.exists(fileOf(id.get()))) ids.add(id.get());
                }
            } catch (IOException e) {
                // Ids read before the error are kept, and the partial index is cached like a full
                // one.
                LOGGER.error("Couldn't read the song index {}", file, e);
            }
        }
        // Even an empty index is cached, so the file isn't checked again until clearCache.
        authors.put(author, ids);
        return ids;
    }

    private void writeIndex(UUID author, Set<SongId> ids) throws IOException {
        // The capacity is only a size hint: 32 hex characters plus a newline for each id.
        StringBuilder text = new StringBuilder(ids.size() * 33);
        for (SongId id : ids) text.append(id.hex()).append('\n');
        Path file = indexFile(author);
        Files.createDirectories(file.getParent());
        writeAtomically(file, text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Swaps the whole contents of {@code target} with {@code bytes}: a temp file next to the target is filled and
     * forced to disk by a file channel, then moved over it. An I/O error along the way deletes the temp file and
     * leaves the old file; a crash may leave a temp file behind, which the next store over the folder deletes.
     */
    void writeAtomically(Path target, byte[] bytes) throws IOException {
        // The temp file sits in the target's folder, so the move stays on one file system.
        Path temp = Files.createTempFile(target.getParent(), target.getFileName().toString(), TEMP_SUFFIX);
        try {
            // the channel is closed (and the written bytes flushed) before the temp file ever gets a final name
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                var buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) channel.write(buffer);
                // Forces the contents and the metadata to disk before the move.
                channel.force(true);
            }
            if (beforeMove != null) beforeMove.run();
            try {
                Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Used where atomic moves aren't available; this replace is not atomic.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException e) {
            try {
                Files.deleteIfExists(temp);
            } catch (IOException second) {
                e.addSuppressed(second);
            }
            throw e;
        }
    }

    /** Test seam: runs right before the temp file gets its final name; throwing aborts the write. */
    @Nullable IoStep beforeMove;

    @FunctionalInterface
    interface IoStep {
        void run() throws IOException;
    }

    private void reportBad(SongId id, String why) {
        // add returns false for an id that was already reported, so each bad file warns once.
        if (reportedBad.add(id)) LOGGER.warn("Song file {} {}; treating it as missing", fileOf(id), why);
    }

    /** Deletes the leftovers of interrupted writes in all folders under the root. */
    private void cleanTempFiles() {
        // Before the first write there is no root, so there is nothing to clean.
        if (!Files.isDirectory(root)) return;
        List<Path> folders = new ArrayList<>();
        // Only direct subfolders are scanned. Writes only ever target the hash folders and the
        // authors folder, never the root itself.
        try (var dirs = Files.newDirectoryStream(root, Files::isDirectory)) {
            dirs.forEach(folders::add);
        } catch (IOException e) {
            LOGGER.warn("Couldn't list {}", root, e);
            return;
        }
        for (Path folder : folders) {
            try (var temps = Files.newDirectoryStream(folder, "*" + TEMP_SUFFIX)) {
                // A failure in one folder doesn't stop the others from being cleaned.
                for (Path temp : temps) Files.deleteIfExists(temp);
            } catch (IOException e) {
                LOGGER.warn("Couldn't clean temp files in {}", folder, e);
            }
        }
    }
}
