/*
 * Loads the demo song JSON files from the classpath on the first call to all, parses each with
 * SongJson and caches the list for every later call. all is synchronized, so concurrent first
 * calls parse only once and every caller gets the same list.
 */
package de.pelderix.groovy.logic.song;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The demo songs shipped in the mod's jar under {@code data/groovy/demo_songs/}, the same files
 * the server loads as demo tapes; read here from the classpath, so the client has them too.
 */
public final class BundledDemoSongs {

    /** The file names, without {@code .json}; each is a demo's id in the groovy namespace. */
    public static final List<String> IDS = List.of("night_drive", "last_call", "first_light", "tape_loop");

    private static List<Song> all;

    private BundledDemoSongs() {
    }

    /** The songs in {@link #IDS} order; a file that is missing or doesn't read is left out. */
    public static synchronized List<Song> all() {
        // all stays null until the first call; a shorter or empty list is cached as well, so
        // unreadable files aren't tried again.
        if (all == null) {
            List<Song> songs = new ArrayList<>();
            for (String id : IDS)
                read(id).ifPresent(songs::add);
            all = List.copyOf(songs);
        }
        return all;
    }

    private static Optional<Song> read(String id) {
        try (InputStream in = BundledDemoSongs.class.getResourceAsStream("/data/groovy/demo_songs/" + id + ".json")) {
            // A missing resource gives empty, and JSON that fails to read gives the result's empty
            // song.
            return in == null ? Optional.empty()
                : SongJson.read(new String(in.readAllBytes(), StandardCharsets.UTF_8)).song();
        } catch (IOException e) {
            // A read error drops only that song.
            return Optional.empty();
        }
    }
}
