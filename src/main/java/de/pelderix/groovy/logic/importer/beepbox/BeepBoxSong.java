package de.pelderix.groovy.logic.importer.beepbox;

import java.util.List;

/** The importer's own model of a BeepBox song. */
public record BeepBoxSong(
        int version,
        String name,
        int key,
        int beatsPerBar,
        int tempo,
        int introBars,
        int loopBars,
        int barCount,
        List<Channel> channels) {

    /**
     * With the mapper's 6 parts per step, this gives 4 steps per beat.
     */
    public static final int PARTS_PER_BEAT = 24;

    public BeepBoxSong {
        // A null name becomes "". List.copyOf below rejects a null list or null elements.
        name = name == null ? "" : name;
        channels = List.copyOf(channels);
    }

    public enum ChannelType { PITCH, DRUM, MOD }

    public record Channel(
            ChannelType type,
            int octave,
            List<Instrument> instruments,
            List<BBPattern> patterns,
            /** One entry per bar: a 1-based reference into `patterns`, anything else is silence. */
            List<Integer> sequence) {

        public Channel {
            instruments = List.copyOf(instruments);
            patterns = List.copyOf(patterns);
            sequence = List.copyOf(sequence);
        }
    }

    public record Instrument(
            String type,
            String wave,
            List<String> effects) {

        public Instrument {
            type = type == null ? "" : type;
            wave = wave == null ? "" : wave;
            effects = List.copyOf(effects);
        }
    }

    public record BBPattern(List<BBNote> notes, List<Integer> instruments) {
        public BBPattern {
            notes = List.copyOf(notes);
            instruments = List.copyOf(instruments);
        }
    }

    /**
     * The mapper only reports continuesLastPattern; it does not join the note to the previous bar.
     */
    public record BBNote(List<Integer> pitches, List<Point> points, boolean continuesLastPattern) {
        public BBNote {
            pitches = List.copyOf(pitches);
            points = List.copyOf(points);
        }

        /** The part of the note's first point. */
        public int startPart() {
            // points must not be empty: get(0) throws otherwise. The mapper checks this before
            // calling.
            return points.get(0).part();
        }

        /** The part of the note's last point. */
        public int endPart() {
            // This is not necessarily larger than startPart; the mapper orders the two itself.
            return points.get(points.size() - 1).part();
        }
    }

    /** `volume` is this specific point's own raw value - nothing aggregates across points here. */
    public record Point(int part, int pitchBend, int volume) {}
}
