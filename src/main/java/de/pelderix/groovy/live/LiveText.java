/*
 * Declares every translation key as a constant through key(), which records the key with its
 * English text in an insertion-ordered map and returns the key unchanged. english() then replays
 * all pairs. ENGLISH must stay declared above the constants: static fields initialise in text
 * order, so the map must exist before the first key() call.
 */
package de.pelderix.groovy.live;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Every translation key live mode uses, each with its English default.
 */
public final class LiveText {

    private LiveText() {}

    private static final Map<String, String> ENGLISH = new LinkedHashMap<>();

    /**
     * A repeated key would replace the English text but keep its first position, since
     * re-inserting into a LinkedHashMap does not move the entry.
     */
    private static String key(String key, String english) {
        ENGLISH.put(key, english);
        return key;
    }

    public static final String BUTTON = key("groovy.live.button", "Live");
    public static final String BUTTON_TIP = key("groovy.live.button.tip",
            "Play this synthesizer on the air, on two rows of the keyboard. It needs a station on the air close by.");

    public static final String TITLE = key("groovy.live.title", "Live");
    public static final String GO_LIVE = key("groovy.live.go", "Go live");
    public static final String STOP = key("groovy.live.stop", "Stop");
    public static final String DONE = key("groovy.live.done", "Done");

    /**
     * Positional arguments let a translation reorder the track number and name.
     */
    public static final String TRACK = key("groovy.live.track", "Track %1$s: %2$s");
    public static final String TRACK_TIP = key("groovy.live.track.tip",
            "Whose instrument you play: a track of the song in the editor. Click for the next one.");
    public static final String OCTAVE = key("groovy.live.octave", "%1$s to %2$s");
    public static final String OCTAVE_TIP = key("groovy.live.octave.tip", "Up and Down move both rows an octave.");
    public static final String DRUMS =
            key("groovy.live.drums", "Kit: one drum per key");

    public static final String CONNECTING = key("groovy.live.status.connecting", "Asking the station...");
    public static final String PRACTICE =
            key("groovy.live.status.practice", "Not on the air. Only you hear this.");
    public static final String ON_AIR = key("groovy.live.status.on_air", "On the air: %1$s");
    public static final String HINT = key("groovy.live.hint",
            "Radios play you half a second late. You hear yourself at once.");

    /** Server-side reasons; package-private, only LiveStatus uses them. */
    static final String NO_STATION = key("groovy.live.status.no_station", "No broadcasting station within %s blocks.");

    /**
     * The refusal for a full band carries the current performer count, which is at least
     * maxPerformers.
     */
    static final String BAND_FULL = key("groovy.live.status.band_full", "The band is full: %s are live at this station.");
    static final String TAKEN = key("groovy.live.status.taken", "Someone is already live at this synthesizer.");
    static final String TOO_FAR = key("groovy.live.status.too_far", "Too far from the synthesizer or the station.");
    static final String OFF_AIR = key("groovy.live.status.off_air", "The station went off the air.");
    static final String DISABLED = key("groovy.live.status.disabled", "Live mode is switched off on this server.");
    static final String ENDED = key("groovy.live.status.ended", "Off the air.");

    /** Passes every key above with its English text, in declaration order. */
    public static void english(BiConsumer<String, String> add) {
        // LinkedHashMap iteration follows insertion, which here is the order the constants are
        // declared.
        ENGLISH.forEach(add);
    }
}
