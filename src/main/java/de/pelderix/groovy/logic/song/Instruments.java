/*
 * Maps a track kind to a built-in instrument id, with one id for drum tracks and another for every
 * other kind.
 */
package de.pelderix.groovy.logic.song;

/** The built-in instruments a lookup falls back to. */
public final class Instruments {

    private Instruments() {
    }

    /** The kit for drum tracks, the keys for everything else. */
    public static String fallback(TrackKind kind) {
        return kind == TrackKind.DRUM ? "groovy:kit" : "groovy:keys";
    }
}
