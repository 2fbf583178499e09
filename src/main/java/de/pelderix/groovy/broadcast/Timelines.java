package de.pelderix.groovy.broadcast;

import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongId;
import de.pelderix.groovy.logic.song.Timeline;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small LRU of {@link Timeline}s keyed by {@link SongId}. Bounded and
 * access-ordered: evicts the least-recently-used entry past {@code KEEP}.
 */
public final class Timelines {
    private Timelines() {}

    private static final int KEEP = 64;

    /**
     * With access order set to true, each computeIfAbsent hit counts as a use. The 65th distinct
     * song evicts the least recently used one.
     */
    private static final Map<SongId, Timeline> CACHE = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<SongId, Timeline> eldest) {
            return size() > KEEP;
        }
    };

    /** The timeline for a song, built on first use. */
    public static Timeline of(SongId id, Song song) {
        // Cached by id alone: once an id is present, the Song passed in is ignored.
        return CACHE.computeIfAbsent(id, key -> new Timeline(song));
    }

    /** Drop everything. */
    public static void clear() {
        CACHE.clear();
    }
}
