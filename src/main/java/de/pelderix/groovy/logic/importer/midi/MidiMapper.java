/*
 * Converts a parsed MIDI file into a Song in ordered stages. First, all non-note events from every
 * track are merged by tick to give tempo, meter and program choices. Note on/off pairing then
 * fills sixteen per-channel groups, and a track budget keeps the groups with the most playable
 * notes. Onsets and ends are rounded to sixteenth steps and cut at the bar limit. Each group's
 * notes become chords, which are split at bar boundaries and interned as patterns. SourceNote.kept
 * is the shared drop flag that later stages clear and the final count reads, and every lossy step
 * reports a count to the IssueCollector.
 */
package de.pelderix.groovy.logic.importer.midi;

import de.pelderix.groovy.logic.importer.ImportStats;
import de.pelderix.groovy.logic.importer.IssueCode;
import de.pelderix.groovy.logic.importer.IssueCollector;
import de.pelderix.groovy.logic.song.Note;
import de.pelderix.groovy.logic.song.Pattern;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongLimits;
import de.pelderix.groovy.logic.song.Track;
import de.pelderix.groovy.logic.song.TrackKind;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Maps parsed standard-MIDI events to a {@link Song}: per-channel track
 *  grouping and instrument choice, onset quantization to the song grid,
 *  trailing-bar cut, chord segmentation into the per-bar pattern model, and
 *  all harmonic fitting (octave-range placement, velocity rescaling). Pure. */
public final class MidiMapper {

    /**
     * Used only when the file has no tempo event.
     */
    private static final int DEFAULT_TEMPO = 120;
    /**
     * The midpoint of the 14-bit pitch-bend range, meaning no bend.
     */
    private static final int BEND_CENTRE = 8192;
    /** The code-point cap on a MIDI-derived track group name. */
    private static final int MAX_GROUP_NAME_CODE_POINTS = 24;
    /** A first-track name that is not a song title, in any case. */
    private static final String LILYPOND_TRACK_0 = "control track";

    private MidiMapper() {}

    /**
     * The song is null when nothing playable survives; the stats are still filled.
     */
    public record Mapping(Song song, ImportStats stats) {}

    /** Mutable working state for one source note. */
    private static final class SourceNote {
        final int track;
        final int channel;
        final int key;
        final int velocity;
        final long startTick;
        /**
         * Stays -1 until pairNotes sees the matching note-off or reaches the track's end.
         */
        long endTick;
        /**
         * Holds the drum-slot ordinal on the drum channel and the octave-shifted key on other
         * channels.
         */
        int pitch;
        /**
         * Start and end as sixteenth-step indexes; endStep is always at least startStep + 1.
         */
        long startStep;
        long endStep;
        /**
         * Any stage may clear this flag; once false, later stages skip the note and it is left out
         * of notesKept.
         */
        boolean kept = true;

        SourceNote(int track, int channel, int key, int velocity, long startTick) {
            this.track = track;
            this.channel = channel;
            this.key = key;
            this.velocity = velocity;
            this.startTick = startTick;
        }
    }

    /** A group of source notes sounding together, pitches sorted ascending. */
    private record Chord(long start, long end, int velocity, List<Integer> pitches) {}

    /**
     * One group per MIDI channel across all tracks, so notes for a channel spread over several
     * tracks end up in one song track.
     */
    private static final class Group {
        final int channel;
        final List<SourceNote> notes = new ArrayList<>();
        /**
         * A value of -1 means no program change was seen; readers use Math.max(0, program), which
         * gives the first family.
         */
        int program = -1;
        boolean programChanged;
        /**
         * The index of the track that supplied this channel's first note-on; groupName uses it.
         */
        int firstTrack = -1;
        int unmappedDrums;
        int playable;

        Group(int channel) {
            this.channel = channel;
        }

        boolean drums() {
            return channel == GeneralMidi.DRUM_CHANNEL;
        }
    }

    public static Mapping map(SmfFile file, String fileName, IssueCollector issues) {
        if (file.truncated()) issues.add(IssueCode.FILE_TRUNCATED);

        List<SmfFile.Event> controls = controlEvents(file);
        int tempo = tempo(controls, issues);
        int beatsPerBar = beatsPerBar(controls, issues);
        int stepsPerBar = SongLimits.stepsPerBar(beatsPerBar);

        Group[] groups = new Group[16];
        for (int c = 0; c < 16; c++) groups[c] = new Group(c);
        // Every note-on is counted here, including notes dropped by later stages.
        int notesIn = pairNotes(file, groups);

        // Each channel's first program change picks its instrument;
        // later ones are merged and counted.
        for (var e : controls) {
            if (e.kind() != SmfFile.Kind.PROGRAM) continue;
            Group g = groups[e.channel()];
            // Because controls are sorted by tick, this is the earliest program change on the
            // channel.
            if (g.program < 0) g.program = e.data1();
            else if (e.data1() != g.program) g.programChanged = true;
        }

        // Unmappable drum keys drop here so the track budget only sees
        // playable tracks.
        int tracksIn = 0;
        List<Group> candidates = new ArrayList<>();
        for (Group g : groups) {
            if (g.notes.isEmpty()) continue;
            tracksIn++;
            for (SourceNote n : g.notes) {
                if (g.drums()) {
                    n.pitch = GeneralMidi.drumSlot(n.key);
                    if (n.pitch < 0) {
                        n.kept = false;
                        g.unmappedDrums++;
                        continue;
                    }
                }
                g.playable++;
            }
            // A drum channel whose keys are all unmapped never becomes a candidate, so it is
            // neither kept nor reported as dropped.
            if (g.playable > 0) candidates.add(g);
        }
        // Candidates are ordered by playable count descending, then by lower channel; two channels
        // with 40 notes each keep channel order, so channel 3 wins over channel 5.
        candidates.sort(Comparator.<Group>comparingInt(g -> -g.playable)
                .thenComparingInt(g -> g.channel));
        List<Group> kept = new ArrayList<>(
                candidates.subList(0, Math.min(SongLimits.MAX_TRACKS, candidates.size())));
        // Dropped groups are re-sorted by channel so the issue messages come out in channel order.
        List<Group> dropped = candidates.subList(kept.size(), candidates.size()).stream()
                .sorted(Comparator.comparingInt(g -> g.channel)).toList();
        // Kept groups return to channel order, which becomes the song's track order.
        kept.sort(Comparator.comparingInt(g -> g.channel));

        for (Group g : dropped) {
            g.notes.forEach(n -> n.kept = false);
            // The channel number is shown one-based, so index 9 reads "channel 10".
            issues.add(IssueCode.TRACKS_DROPPED, 1,
                    "channel " + (g.channel + 1) + " (" + groupName(file, g) + ")");
        }
        Group drums = groups[GeneralMidi.DRUM_CHANNEL];
        // When the drum channel is dropped as a whole, its notes are already covered by
        // TRACKS_DROPPED, so the unmapped count is not added.
        if (!dropped.contains(drums)) issues.add(IssueCode.NOTES_DROPPED, drums.unmappedDrums,
                "unmapped drums");

        // Quantize onsets to the grid, then cut the trailing bars.
        long ppq = file.ticksPerQuarter();
        long songSteps = 0;
        for (Group g : kept) {
            for (SourceNote n : g.notes) {
                if (!n.kept) continue;
                n.startStep = step(n.startTick, ppq);
                // Forcing at least one step keeps a very short note, or one whose end rounds onto
                // its start, from vanishing.
                n.endStep = Math.max(step(n.endTick, ppq), n.startStep + 1);
                songSteps = Math.max(songSteps, n.endStep);
            }
        }
        // Rounds up, so a partly filled last bar counts; with 16 steps per bar, songSteps 70 gives
        // 5 bars.
        long songBars = ceilDiv(songSteps, stepsPerBar);
        long cutStep = (long) SongLimits.MAX_BARS * stepsPerBar;
        if (songBars > SongLimits.MAX_BARS) {
            issues.add(IssueCode.BARS_CUT,
                    (int) Math.min(Integer.MAX_VALUE, songBars - SongLimits.MAX_BARS), null);
        }

        int quantized = 0, shifted = 0;
        for (Group g : kept) {
            for (SourceNote n : g.notes) {
                if (!n.kept) continue;
                // A note starting at or after the cut is dropped, while one that crosses the cut
                // is clipped below.
                if (n.startStep >= cutStep) {
                    n.kept = false;
                    continue;
                }
                // With ppq 96, tick 30 gives 120 % 96 = 24, so the note counts as quantized even
                // if it rounds back onto the grid.
                if (offGrid(n.startTick, ppq) || offGrid(n.endTick, ppq)) quantized++;
                n.endStep = Math.min(n.endStep, cutStep);
                // Drum slots carry real semantics; shifting them would
                // replace one sound with another.
                if (!g.drums()) {
                    // The octave shift uses the original key, so it can only move pitched notes;
                    // drums keep the slot set earlier.
                    n.pitch = intoRange(n.key);
                    if (n.pitch != n.key) shifted++;
                }
            }
        }
        issues.add(IssueCode.NOTES_QUANTIZED, quantized, null);
        issues.add(IssueCode.PITCHES_SHIFTED, shifted, null);

        int bars = 0;
        List<Group> trackGroups = new ArrayList<>();
        List<List<List<Note>>> trackBars = new ArrayList<>();
        int splitCount = 0;
        for (Group g : kept) {
            List<Chord> chords = chords(g, issues);
            List<List<Note>> barNotes = new ArrayList<>();
            for (Chord c : chords) {
                boolean split = false;
                // split at bar boundaries; every piece keeps the chord's
                // velocity and pitches. Drum hits are not continued.
                for (long s = c.start(); s < c.end(); ) {
                    int bar = (int) (s / stepsPerBar);
                    long barEnd = (long) (bar + 1) * stepsPerBar;
                    long e = Math.min(c.end(), barEnd);
                    while (barNotes.size() <= bar) barNotes.add(new ArrayList<>());
                    barNotes.get(bar).add(new Note((int) (s - (long) bar * stepsPerBar),
                            (int) (e - s), c.velocity(), c.pitches()));
                    s = e;
                    if (g.drums() || s == c.end()) break;
                    split = true;
                }
                if (split) splitCount++;
            }
            // A group whose chords all disappeared produces no track, and its notes stop counting
            // as kept.
            if (barNotes.isEmpty()) {
                g.notes.forEach(n -> n.kept = false);
                continue;
            }
            // The song length is set by the longest track; track() pads shorter tracks with empty
            // bars.
            bars = Math.max(bars, barNotes.size());
            trackGroups.add(g);
            trackBars.add(barNotes);
        }
        issues.add(IssueCode.NOTES_SPLIT, splitCount, null);
        // Counted after chords() has cleared the voices it trimmed, so this reflects every drop
        // flagged so far.
        int notesKept = 0;
        for (Group g : trackGroups) {
            for (SourceNote n : g.notes) if (n.kept) notesKept++;
        }

        if (trackGroups.isEmpty()) {
            issues.add(IssueCode.EMPTY_SONG);
            return new Mapping(null, new ImportStats(tracksIn, 0, notesIn, 0, 0));
        }

        List<Track> tracks = new ArrayList<>();
        int merged = 0;
        for (int i = 0; i < trackGroups.size(); i++) {
            Group g = trackGroups.get(i);
            tracks.add(track(g, trackBars.get(i), bars));
            if (!g.drums()) {
                // A channel with no program change is described as program 0.
                int program = Math.max(0, g.program);
                issues.add(IssueCode.INSTRUMENT_MAPPED, 1,
                        GeneralMidi.family(program) + " → "
                                + GeneralMidi.preset(program).substring("groovy:".length()));
                // This counts tracks whose channel carried more than one distinct program.
                if (g.programChanged) merged++;
            }
        }
        issues.add(IssueCode.INSTRUMENTS_MERGED, merged, null);
        // Bends are counted only for channels that became pitched tracks.
        issues.add(IssueCode.BENDS_DROPPED, bends(controls, trackGroups), null);

        Song song = new Song(title(file, fileName, issues), "", tempo, beatsPerBar,
                0, bars, tracks);
        return new Mapping(song, new ImportStats(tracksIn, tracks.size(),
                notesIn, notesKept, 0));
    }

    /**
     * Collects every non-note event from all tracks into one list. The stable sort keeps same-tick
     * events in track and file order.
     */
    private static List<SmfFile.Event> controlEvents(SmfFile file) {
        List<SmfFile.Event> out = new ArrayList<>();
        for (SmfFile.Track t : file.tracks()) {
            for (SmfFile.Event e : t.events()) {
                if (e.kind() == SmfFile.Kind.NOTE_ON || e.kind() == SmfFile.Kind.NOTE_OFF) continue;
                out.add(e);
            }
        }
        out.sort(Comparator.comparingLong(SmfFile.Event::tick));
        return out;
    }

    private static int tempo(List<SmfFile.Event> controls, IssueCollector issues) {
        long first = -1;
        long previous = -1;
        int changes = 0;
        for (var e : controls) {
            if (e.kind() != SmfFile.Kind.TEMPO) continue;
            // data1 is microseconds per quarter, so 500000 gives 120 BPM. A zero value becomes
            // Long.MAX_VALUE and is then clamped to the maximum tempo.
            long bpm = e.data1() == 0 ? Long.MAX_VALUE
                    : Math.round(60_000_000d / e.data1());
            if (first < 0) first = bpm;
            else if (bpm != previous) changes++;
            previous = bpm;
        }
        issues.add(IssueCode.TEMPO_CHANGES_IGNORED, changes, null);
        if (first < 0) return DEFAULT_TEMPO;
        int tempo = (int) Math.max(SongLimits.MIN_TEMPO, Math.min(SongLimits.MAX_TEMPO, first));
        // Reported only when the first tempo fell outside the song limits.
        if (tempo != first) issues.add(IssueCode.TEMPO_CLAMPED, tempo + " BPM");
        return tempo;
    }

    private static int beatsPerBar(List<SmfFile.Event> controls, IssueCollector issues) {
        SmfFile.Event first = null;
        boolean changed = false;
        for (var e : controls) {
            if (e.kind() != SmfFile.Kind.TIME_SIGNATURE) continue;
            if (first == null) first = e;
            else if (e.data1() != first.data1() || e.data2() != first.data2()) changed = true;
        }
        if (first == null) return 4;
        // numerator × 4 / 2^power gives the bar length in quarters. 6/8 gives 3, while 7/8 gives
        // 3.5, which rounds to 4 and is reported.
        double exact = first.data1() * 4d / Math.pow(2, first.data2());
        int beats = (int) Math.max(SongLimits.MIN_BEATS_PER_BAR, Math.min(SongLimits.MAX_BEATS_PER_BAR, Math.round(exact)));
        // The meter is reported when it changes later, or when the first one is not a whole number
        // of quarters after clamping.
        if (changed || beats != exact) issues.add(IssueCode.METER_CHANGED, beats + "/4");
        return beats;
    }

    /** Pairs note on/off events per track and channel, with velocity 0
     *  doubling as the note-off. Unterminated notes sound until their
     *  track's end tick. */
    private static int pairNotes(SmfFile file, Group[] groups) {
        int count = 0;
        for (int t = 0; t < file.tracks().size(); t++) {
            var track = file.tracks().get(t);
            // Open notes for this track only, with a FIFO per channel and key, so overlapping
            // notes of the same key close in start order.
            Map<Integer, ArrayDeque<SourceNote>> open = new HashMap<>();
            for (var e : track.events()) {
                boolean on = e.kind() == SmfFile.Kind.NOTE_ON && e.data2() > 0;
                boolean off = e.kind() == SmfFile.Kind.NOTE_OFF
                        || (e.kind() == SmfFile.Kind.NOTE_ON && e.data2() == 0);
                // Packs channel and key into one map key, for example channel 9 with key 38 gives
                // 9 × 128 + 38 = 1190.
                int key = e.channel() << 7 | e.data1();
                if (on) {
                    var n = new SourceNote(t, e.channel(), e.data1(), e.data2(), e.tick());
                    n.endTick = -1;
                    open.computeIfAbsent(key, k -> new ArrayDeque<>()).add(n);
                    Group g = groups[e.channel()];
                    g.notes.add(n);
                    if (g.firstTrack < 0) g.firstTrack = t;
                    count++;
                } else if (off) {
                    var q = open.get(key);
                    // A note-off with no open note is ignored.
                    if (q != null && !q.isEmpty()) q.poll().endTick = e.tick();
                }
            }
            // Notes still open when the track ends take the track's end tick.
            for (var q : open.values()) {
                for (var n : q) n.endTick = track.endTick();
            }
        }
        return count;
    }

    /** Rounds a tick to the nearest 16th-note grid step. */
    private static long step(long tick, long ppq) {
        // Equal to round(tick × 4 / ppq) with halves rounding up: with ppq 96, tick 36 gives 384 /
        // 192 = 2, and tick 30 gives 336 / 192 = 1.
        return Math.floorDiv(tick * 8 + ppq, 2 * ppq);
    }

    /** Whether a tick lies between 16th-note grid steps. */
    private static boolean offGrid(long tick, long ppq) {
        // A tick is on the grid when tick × 4 divides evenly by ppq; with ppq 96, multiples of 24
        // are on the grid.
        return tick * 4 % ppq != 0;
    }

    private static long ceilDiv(long a, long b) {
        // Integer ceiling for positive divisors, for example 17 and 16 give 2.
        return (a + b - 1) / b;
    }

    /** Moves a pitch by whole octaves into MIDI 24–108. Always terminates:
     *  the range is 84 wide and each adjustment moves 12. */
    private static int intoRange(int key) {
        // A key below the minimum rises by 12 until it reaches the range, and one above the
        // maximum falls the same way, so the pitch class is kept.
        int p = key;
        while (p < SongLimits.MIN_PITCH) p += 12;
        while (p > SongLimits.MAX_PITCH) p -= 12;
        return p;
    }

    /** Linear rescale of a 0–127 MIDI velocity onto 1–100, rounded to the
     *  nearest value and never below 1. */
    private static int velocity(int midi) {
        // Adding 127 before dividing by 254 rounds to nearest. 127 gives 25527 / 254 = 100, 64
        // gives 50, and 0 gives 0, which is raised to the minimum.
        return Math.max(SongLimits.MIN_VELOCITY, (midi * 200 + 127) / 254);
    }

    /** Groups a track's notes by onset, segments them into chords (at
     *  most the 4-voice cap — velocity wins, extras are dropped) and
     *  trims overlapping tails. */
    private static List<Chord> chords(Group g, IssueCollector issues) {
        // TreeMap keeps onsets in ascending step order, which the overlap pass below relies on.
        var byStart = new TreeMap<Long, List<SourceNote>>();
        for (SourceNote n : g.notes) {
            if (n.kept) byStart.computeIfAbsent(n.startStep, k -> new ArrayList<>()).add(n);
        }
        List<Chord> chords = new ArrayList<>();
        int trimmed = 0;
        for (var e : byStart.entrySet()) {
            // Same pitch twice in one chord merges: the louder velocity and
            // the later end survive.
            TreeMap<Integer, long[]> pitches = new TreeMap<>();
            for (SourceNote n : e.getValue()) {
                long[] p = pitches.computeIfAbsent(n.pitch, k -> new long[] {0, 0});
                p[0] = Math.max(p[0], velocity(n.velocity));
                p[1] = Math.max(p[1], n.endStep);
            }
            List<Integer> order = new ArrayList<>(pitches.keySet());
            if (order.size() > SongLimits.MAX_PITCHES_PER_NOTE) {
                trimmed++;
                // Excess voices are ranked by louder first, then higher pitch, so among equal
                // velocities the lowest pitches beyond the cap are the ones removed.
                order.sort(Comparator.<Integer>comparingLong(p -> -pitches.get(p)[0])
                        .thenComparing(Comparator.<Integer>reverseOrder()));
                for (SourceNote n : e.getValue()) {
                    // Every source note on a removed pitch loses its kept flag, including
                    // duplicates merged into that pitch.
                    if (order.subList(SongLimits.MAX_PITCHES_PER_NOTE, order.size())
                            .contains(n.pitch)) {
                        n.kept = false;
                    }
                }
                order = new ArrayList<>(order.subList(0, SongLimits.MAX_PITCHES_PER_NOTE));
                order.sort(null);
            }
            // Velocity and end are taken only over the surviving pitches, so a dropped voice
            // cannot lengthen or brighten the chord.
            long end = 0;
            int vel = 0;
            for (int p : order) {
                vel = (int) Math.max(vel, pitches.get(p)[0]);
                end = Math.max(end, pitches.get(p)[1]);
            }
            chords.add(new Chord(e.getKey(), end, vel, order));
        }
        issues.add(IssueCode.CHORDS_TRIMMED, trimmed, null);

        // A chord that rings into the next one is shortened to end where the
        // next one starts; a chord left with no length is dropped.
        int shortened = 0;
        int droppedOverlap = 0;
        List<Chord> out = new ArrayList<>(chords.size());
        for (int i = 0; i < chords.size(); i++) {
            Chord c = chords.get(i);
            // Onsets are distinct steps in ascending order, so the next chord always starts later
            // than this one.
            if (i + 1 < chords.size() && c.end() > chords.get(i + 1).start()) {
                c = new Chord(c.start(), chords.get(i + 1).start(),
                        c.velocity(), c.pitches());
                shortened++;
            }
            if (c.end() <= c.start()) {
                droppedOverlap++;
            } else {
                out.add(c);
            }
        }
        issues.add(IssueCode.NOTES_SHORTENED, shortened, null);
        issues.add(IssueCode.NOTES_DROPPED, droppedOverlap, "overlapping");
        return out;
    }

    /** Folds a group's bars into patterns, interning identical ones into a
     *  per-track library; empty bars map to 0, patterns count from 1. */
    private static Track track(Group g, List<List<Note>> barNotes, int bars) {
        List<Pattern> patterns = new ArrayList<>();
        // Identical bars, by List equality of their notes, share one pattern number.
        Map<List<Note>, Integer> index = new HashMap<>();
        List<Integer> sequence = new ArrayList<>(bars);
        for (int b = 0; b < bars; b++) {
            // Bars past this track's last note fall back to an empty list and map to 0.
            List<Note> notes = b < barNotes.size() ? barNotes.get(b) : List.of();
            if (notes.isEmpty()) {
                sequence.add(0);
                continue;
            }
            Integer n = index.get(notes);
            if (n == null) {
                patterns.add(new Pattern(notes));
                // Pattern numbers are one-based, so the first distinct bar is 1, leaving 0 for
                // empty bars.
                n = patterns.size();
                index.put(notes, n);
            }
            sequence.add(n);
        }
        if (g.drums()) {
            // Drum tracks always use the kit preset, whatever program the channel selected.
            return new Track(TrackKind.DRUM, "groovy:kit", SongLimits.DEFAULT_VOLUME, patterns, sequence);
        }
        return new Track(TrackKind.PITCH, GeneralMidi.preset(Math.max(0, g.program)),
                SongLimits.DEFAULT_VOLUME, patterns, sequence);
    }

    /** Counts the maximal off-centre runs on tracks that survived the track
     *  budget. Returning to centre ends a run; its next excursion counts. */
    private static int bends(List<SmfFile.Event> controls, List<Group> kept) {
        boolean[] usable = new boolean[16];
        for (Group g : kept) {
            // The drum channel is excluded because its bends never reach a pitched track.
            if (!g.drums()) usable[g.channel] = true;
        }
        boolean[] bent = new boolean[16];
        int count = 0;
        for (var e : controls) {
            if (e.kind() != SmfFile.Kind.PITCH_BEND || !usable[e.channel()]) continue;
            // For the sequence 8192, 9000, 9500, 8192, 7000 on one channel, the count is 2.
            boolean away = e.data1() != BEND_CENTRE;
            if (away && !bent[e.channel()]) count++;
            bent[e.channel()] = away;
        }
        return count;
    }

    private static String groupName(SmfFile file, Group g) {
        // The track name is used only in format-1 files and only when the channel's first note
        // came from a track other than track 0.
        if (file.format() == 1 && g.firstTrack > 0) {
            String name = MidiText.clean(file.tracks().get(g.firstTrack).name(),
                    MAX_GROUP_NAME_CODE_POINTS).text();
            if (!name.isEmpty()) return name;
        }
        // Without a usable name, the label falls back to "Drums" or the program's family.
        return g.drums() ? "Drums" : GeneralMidi.family(Math.max(0, g.program));
    }

    /** Title source: the first track's name, or the file name base when
     *  that name is empty or is "control track". */
    private static String title(SmfFile file, String fileName, IssueCollector issues) {
        String raw = file.tracks().isEmpty() ? "" : file.tracks().get(0).name();
        // The empty / control-track check runs on the cleaned name; the
        // final clean() below cleans whichever candidate survives.
        String name = MidiText.clean(raw, SongLimits.MAX_TITLE_CODE_POINTS).text();
        if (name.isEmpty() || name.equalsIgnoreCase(LILYPOND_TRACK_0)) {
            // Only the raw candidate is swapped here; the clean below is applied to whichever name
            // survives.
            raw = baseName(fileName);
        }
        var title = MidiText.clean(raw, SongLimits.MAX_TITLE_CODE_POINTS);
        // Loss is judged on the final candidate only, so a lossy first-track name that was
        // rejected is not reported.
        if (title.charactersLost()) issues.add(IssueCode.TEXT_CLEANED);
        return title.text();
    }

    /** The file name without directory or extension, or "". */
    static String baseName(String fileName) {
        if (fileName == null) return "";
        // Strips the directory through the last slash of either kind, for example
        // "C:\songs/a.b.mid" gives "a.b.mid".
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        // A dot at index 0 is not treated as an extension, so ".mid" stays ".mid".
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
