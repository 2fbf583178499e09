package de.pelderix.groovy.client.audio;

import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongId;

import java.util.List;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;

import javax.annotation.Nullable;

/**
 * Client-side broadcast audio. A silent implementation is installed until the
 * client installs the real one.
 */
public interface BroadcastAudio {
    /**
     * Play {@code song} (identified by {@code id}) as broadcast {@code key},
     * started at world time {@code startTick}, heard from {@code source} at the
     * given {@code signal} (0–1).
     */
    void play(BroadcastKey key, SongId id, Song song, long startTick, BroadcastSource source, float signal);

    /** Stop one broadcast. */
    void stop(BroadcastKey key);

    /** Stop every broadcast. */
    void stopAll();

    /** Debug preview: play {@code song} at the listener starting at {@code fromSeconds}. */
    void preview(Song song, double fromSeconds);

    /**
     * Playback position of the preview in seconds, or a negative value when
     * nothing is playing.
     */
    double previewSeconds();

    /**
     * Play one live note on broadcast {@code key}, heard from {@code source}
     * at {@code signal}. Default does nothing.
     */
    default void liveNote(BroadcastKey key, BroadcastSource source, float signal, LiveNote note) {}

    /** Play hiss on broadcast {@code key}, heard from {@code source}. Default does nothing. */
    default void hiss(BroadcastKey key, BroadcastSource source) {}

    /** A broadcast that is sounding: a song, or a live session when {@code level} is set. */
    record Sounding(BroadcastKey key, BroadcastSource source,
                    @Nullable SongId id, @Nullable Song song, float signal,
                    DoubleSupplier seconds, @Nullable IntSupplier level) {
        /** A song broadcast — no live level. */
        public Sounding(BroadcastKey key, BroadcastSource source,
                        SongId id, Song song, float signal, DoubleSupplier seconds) {
            // level is null, so isLive() is false.
            this(key, source, id, song, signal, seconds, null);
        }

        /** A live session: no song and no playback position, only a level. */
        public static Sounding live(BroadcastKey key,
                BroadcastSource source, float signal, IntSupplier level) {
            // Live sessions report NaN seconds, which DriftCheck.tick treats as an unknown
            // position and never judges.
            return new Sounding(key, source, null, null, signal,
                () -> Double.NaN, level);
        }

        /** True for a live session, false for a song. */
        public boolean isLive() { return level != null; }
    }

    /** Every broadcast currently sounding. Empty by default. */
    default List<Sounding> sounding() { return List.of(); }

    /** The installed implementation; silent until {@link #install} is called. */
    static BroadcastAudio get() {
        // Until install is called, every call lands on Silent and does nothing.
        return Holder.instance;
    }

    /** Install the client implementation. */
    static void install(BroadcastAudio audio) {
        // Only swaps the reference. Broadcasts playing on the previous instance are not stopped
        // here.
        Holder.instance = audio;
    }

    /** Lazy holder so the default Silent instance is only built when first used. */
    final class Holder {
        private Holder() {}

        /**
         * volatile, so an instance installed on one thread is seen by get() on others.
         */
        private static volatile BroadcastAudio instance = new Silent();
    }

    /** Default implementation — plays nothing. */
    final class Silent implements BroadcastAudio {
        @Override
        public void play(BroadcastKey key, SongId id, Song song, long startTick, BroadcastSource source, float signal) {}

        @Override
        public void stop(BroadcastKey key) {}

        @Override
        public void stopAll() {}

        @Override
        public void preview(Song song, double fromSeconds) {}

        @Override
        public double previewSeconds() {
            // Negative, meaning no preview is playing.
            return -1;
        }
    }
}
