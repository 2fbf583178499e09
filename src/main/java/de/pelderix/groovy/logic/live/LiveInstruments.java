/*
 * Builds one fixed list of instrument ids, pitched choices first and then drum choices, and maps
 * ids to list positions and back so live notes can name an instrument by number. indexOf turns a
 * track's instrument into a position, falling back to its kind's first choice. validPitch and
 * validVelocity bound incoming values, with the pitch range depending on whether the index is a
 * drum instrument.
 */
package de.pelderix.groovy.logic.live;

import de.pelderix.groovy.logic.editor.InstrumentChoices;
import de.pelderix.groovy.logic.song.SongLimits;
import de.pelderix.groovy.logic.song.TrackKind;

import java.util.ArrayList;
import java.util.List;

/**
 * The instruments live play can send, by index: the bundled pitched instruments, then the kit.
 * Client and server share this table, so a note carries the index, not the id.
 */
public final class LiveInstruments {

    private static final List<String> IDS = table();

    private LiveInstruments() {}

    private static List<String> table() {
        // This order fixes every index, so both sides must build the same lists from
        // InstrumentChoices.
        List<String> ids = new ArrayList<>(InstrumentChoices.forKind(TrackKind.PITCH));
        ids.addAll(InstrumentChoices.forKind(TrackKind.DRUM));
        return List.copyOf(ids);
    }

    /** The index of a track's instrument; any other id plays the kind's first bundled instrument. */
    public static int indexOf(TrackKind kind, String instrumentId) {
        List<String> choices = InstrumentChoices.forKind(kind);
        return IDS.indexOf(choices.contains(instrumentId) ? instrumentId : choices.getFirst());
    }

    public static String id(int instrument) {
        // Throws for an index outside the table; validPitch checks the range before calling it.
        return IDS.get(instrument);
    }

    public static boolean drums(int instrument) {
        return InstrumentChoices.forKind(TrackKind.DRUM).contains(id(instrument));
    }

    /** Drum slots 0 to 11 on the kit, MIDI pitches 24 to 108 on the rest; false for an unknown index. */
    public static boolean validPitch(int instrument, int pitch) {
        // The bounds check must come first, because drums calls id, which throws on a bad index.
        if (instrument < 0 || instrument >= IDS.size()) return false;
        return drums(instrument)
                ? pitch >= 0 && pitch < SongLimits.DRUM_SLOTS
                : pitch >= SongLimits.MIN_PITCH && pitch <= SongLimits.MAX_PITCH;
    }

    public static boolean validVelocity(int velocity) {
        return velocity >= SongLimits.MIN_VELOCITY && velocity <= SongLimits.MAX_VELOCITY;
    }
}
