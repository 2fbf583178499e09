package de.pelderix.groovy.logic.importer.midi;

import java.util.List;

/** A parsed Standard MIDI File: raw, untyped events with their tick times.
 *  Interpretation — which channels are drums, which programs are usable —
 *  happens in the mapper. */
public record SmfFile(int format,
                      int ticksPerQuarter,
                      List<Track> tracks,
                      boolean truncated,
                      int eventCount) {

    public SmfFile {
        // An unmodifiable copy, so later changes to the caller's list cannot reach the file.
        // List.copyOf rejects null elements.
        tracks = List.copyOf(tracks);
    }

    /** A track: its name (or "") , its length in ticks, and its events. */
    public record Track(String name, long endTick, List<Event> events) {

        public Track {
            // A null name becomes "" so the mapper's isEmpty checks never see null.
            name = name == null ? "" : name;
            // An unmodifiable copy of the events. A null event fails here rather than during
            // mapping.
            events = List.copyOf(events);
        }
    }

    /** The event kinds the mapper distinguishes. {@link Kind#NOTE_ON} with
     *  velocity 0 is carried through as-is — pairing is the mapper's job. */
    public enum Kind { NOTE_ON, NOTE_OFF, PROGRAM, PITCH_BEND, TEMPO, TIME_SIGNATURE }

    /** For {@link Kind#PROGRAM} {@code data1} is the program; for
     *  {@link Kind#NOTE_ON}/{@link Kind#NOTE_OFF} the key with {@code data2}
     *  velocity; for {@link Kind#PITCH_BEND} the raw 14-bit value — 8192 is
     *  "no bend"; for {@link Kind#TEMPO} the tempo in microseconds per
     *  quarter note; for {@link Kind#TIME_SIGNATURE} the numerator with
     *  {@code data2} the denominator as a power of two. */
    public record Event(long tick, Kind kind, int channel, int data1, int data2) {}
}
