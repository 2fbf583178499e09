/*
 * Turns a decoded BeepBoxSong into a Groovy Song, plus a report of what the conversion lost. map
 * builds a Run, which clamps key, bar count and meter once and then walks the channels. Each
 * audible pitch or drum channel goes through mapChannel, which maps each distinct pattern it uses
 * once through mapPattern and rebuilds the bar sequence against Groovy's own pattern numbering.
 * Losses per pattern are tallied in Counts and summed per channel, then per song. They reach the
 * shared IssueCollector only after every channel is mapped, just before issues.finish builds the
 * result.
 */
package de.pelderix.groovy.logic.importer.beepbox;

import de.pelderix.groovy.logic.importer.ImportResult;
import de.pelderix.groovy.logic.importer.ImportStats;
import de.pelderix.groovy.logic.importer.IssueCode;
import de.pelderix.groovy.logic.importer.IssueCollector;
import de.pelderix.groovy.logic.importer.SourceFormat;
import de.pelderix.groovy.logic.song.Note;
import de.pelderix.groovy.logic.song.Pattern;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongLimits;
import de.pelderix.groovy.logic.song.SongText;
import de.pelderix.groovy.logic.song.Track;
import de.pelderix.groovy.logic.song.TrackKind;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Maps a decoded [BeepBoxSong] into a Groovy [Song] - what both format facets funnel into. */
public final class BeepBoxMapper {

    /** BeepBox parts per Groovy step. */
    static final int PARTS_PER_STEP = 6;
    /** Offset from a BeepBox pitch to a MIDI pitch in the key of C. */
    static final int BASS_BELOW_DOC_PLACEHOLDER_UNUSED = 0;
    /**
     * Added together with the song key to every BeepBox pitch to reach a MIDI pitch: pitch 36 in
     * key 0 gives 48, and the same pitch in key 2 gives 50.
     */
    static final int BASE_PITCH_C = 12;
    /** A pitched part whose median MIDI pitch lies below this becomes bass. */
    static final int BASS_BELOW = 48;

    /** Chip waves mapped to the lead sound. */
    private static final Set<String> LEAD_WAVES =
            Set.of("square", "1/4 pulse", "1/8 pulse", "double pulse", "sawtooth", "double saw", "spiky");
    /** Chip waves mapped to the keys sound. */
    private static final Set<String> KEYS_WAVES = Set.of("triangle", "rounded");
    /** Effects reported only when the channel actually plays chords. */
    private static final Set<String> CHORD_EFFECTS = Set.of("chord type", "arpeggio", "strum", "custom interval");
    /** Chip waves and noises that may appear in an instrument label. */
    private static final Set<String> KNOWN_WAVES =
            Set.copyOf(concat(BeepBoxJson.CHIP_WAVES, BeepBoxJson.CHIP_NOISES));

    /**
     * Each call reports into a fresh collector, so issues from one import never carry over into
     * the next.
     */
    public static ImportResult map(BeepBoxSong song, SourceFormat source) {
        return map(song, source, new IssueCollector());
    }

    /** [map] reporting into the given collector. */
    public static ImportResult map(BeepBoxSong song, SourceFormat source, IssueCollector issues) {
        // A Run holds the clamped values for one song, so a new one is built per call; a
        // RuntimeException thrown anywhere while mapping ends in a MALFORMED failure instead of
        // propagating.
        try {
            return new Run(song, issues).run(source);
        } catch (RuntimeException crash) {
            return ImportResult.failure(source, IssueCode.MALFORMED, "the song data doesn't fit together");
        }
    }

    /** Issue counts accumulated per pattern, then summed per track, then per song. `details` carries
     *  the distinct detail texts a count alone discards. */
    private static final class Counts {
        /**
         * Holds only codes with a positive count, because add ignores zero and negative n.
         */
        final Map<IssueCode, Integer> counts = new EnumMap<>(IssueCode.class);
        final Map<IssueCode, Set<String>> details = new EnumMap<>(IssueCode.class);

        /**
         * Sums are widened to long and capped, so a total past Integer.MAX_VALUE saturates instead
         * of wrapping negative; a null detail adds to the count without adding text.
         */
        void add(IssueCode code, int n, String detail) {
            if (n <= 0) {
                return;
            }
            counts.merge(code, n, (a, b) -> (int) Math.min(Integer.MAX_VALUE, (long) a + b));
            if (detail != null) {
                // Insertion-ordered set: a detail reported by many patterns is kept once, in the
                // order it was first seen.
                details.computeIfAbsent(code, c -> new LinkedHashSet<>()).add(detail);
            }
        }

        /**
         * Merges another tally using the same saturating sum; it folds pattern tallies into a
         * channel and channel tallies into the song.
         */
        void addAll(Counts other) {
            other.counts.forEach((code, n)
                    -> counts.merge(code, n, (a, b) -> (int) Math.min(Integer.MAX_VALUE, (long) a + b)));
            other.details.forEach((code, set)
                    -> details.computeIfAbsent(code, c -> new LinkedHashSet<>()).addAll(set));
        }

        /**
         * Writes one issue per code with its distinct details joined by commas, or null when none
         * were given; silent and no-pitch drops both under NOTES_DROPPED become one entry such as
         * "silent, no pitch".
         */
        void into(IssueCollector issues) {
            counts.forEach((code, n) -> {
                var d = details.get(code);
                issues.add(code, n, d == null ? null : String.join(", ", d));
            });
        }
    }

    /** A pattern as Groovy holds it, with what was lost making it so - plus the MIDI pitches before
     *  any octave shift and whether it sounds chordal, so choosePitched can name an instrument. */
    private record MappedPattern(
            List<Note> notes, Counts counts, List<Integer> midiPitches, boolean hasChord) {}

    /**
     * What a channel contributes once mapped: its track, its issue tally, the notes kept, the
     * instrument label and chosen sound for the mapping report, the effects reported as dropped,
     * and whether more than one instrument played.
     */
    private record MappedChannel(
            Track track, Counts counts, int notesKept, String instrumentLabel, String instrumentChoice,
            Set<String> effects, boolean merged) {}

    /**
     * One mapping pass over a single song; the constructor derives the clamped key, bar count and
     * step grid that mapChannel and mapPattern read.
     */
    private static final class Run {

        private final BeepBoxSong song;
        private final IssueCollector issues;
        private final int key;
        private final int bars;
        private final int stepsPerBar;

        Run(BeepBoxSong song, IssueCollector issues) {
            this.song = song;
            this.issues = issues;
            // floorMod keeps the key in 0..11 even for negative input: -1 becomes 11 and 14
            // becomes 2.
            this.key = Math.floorMod(song.key(), 12);
            // Bars past MAX_BARS are cut and a negative count becomes 0; every track sequence is
            // built with exactly this many entries.
            this.bars = Math.max(0, Math.min(song.barCount(), SongLimits.MAX_BARS));
            // The beat count is clamped to Groovy's range before the step grid is derived from it.
            var beats = Math.max(SongLimits.MIN_BEATS_PER_BAR, Math.min(SongLimits.MAX_BEATS_PER_BAR, song.beatsPerBar()));
            this.stepsPerBar = SongLimits.stepsPerBar(beats);
        }

        ImportResult run(SourceFormat source) {
            // Derived back from the grid rather than taken from the song, so it reflects any
            // clamping of the beat count; a value that differs is reported as the new meter in
            // quarters.
            var groovyBeats = stepsPerBar / SongLimits.STEPS_PER_BEAT;
            if (groovyBeats != song.beatsPerBar()) {
                issues.add(IssueCode.METER_CHANGED, groovyBeats + "/4");
            }

            // Groovy's tempo range is 30-300.
            var songTempo = Math.max(SongLimits.MIN_TEMPO, Math.min(SongLimits.MAX_TEMPO, song.tempo()));
            // Compared with the raw tempo so only an actual change is reported, naming the tempo
            // used.
            if (songTempo != song.tempo()) {
                issues.add(IssueCode.TEMPO_CLAMPED, String.valueOf(songTempo));
            }

            if (song.barCount() > SongLimits.MAX_BARS) {
                // The count reported is the number of bars past the limit, not the notes in them.
                issues.add(IssueCode.BARS_CUT, song.barCount() - SongLimits.MAX_BARS, null);
            }

            // Groovy plays the song straight through, so an intro or a loop shorter than the song
            // is reported once.
            if (song.introBars() > 0 || song.loopBars() < song.barCount()) {
                issues.add(IssueCode.LOOP_IGNORED);
            }

            var name = cleanText(song.name(), SongLimits.MAX_TITLE_CODE_POINTS);
            // Checked on the raw name, since the cleaned one no longer shows what was removed.
            if (SongText.losesCharacters(song.name(), SongLimits.MAX_TITLE_CODE_POINTS)) {
                issues.add(IssueCode.TEXT_CLEANED);
            }

            // Channels are labelled by kind and position; silent ones are skipped, while mod channels
            // and those past the track cap are reported as dropped.
            var tracksIn = 0;
            var notesIn = 0L;
            var kept = new ArrayList<MappedChannel>();
            var dropped = new ArrayList<String>();
            int pitchNumber = 0;
            int drumNumber = 0;
            int modNumber = 0;
            // Labels are numbered before the silence check, so a label gives the channel's
            // position among all channels of its type: a silent first pitch channel makes the next
            // one "pitch 2".
            for (var channel : song.channels()) {
                var label = switch (channel.type()) {
                    case PITCH -> "pitch " + (++pitchNumber);
                    case DRUM -> "drum " + (++drumNumber);
                    case MOD -> "mod " + (++modNumber);
                };
                // Counted over the song's full bar count, not the clamped one, so notes in cut
                // bars count as imported but can never be kept; every note of each referenced
                // pattern counts, silent ones included.
                var played = playedNotes(channel, song.barCount());
                if (played == 0) {
                    // A channel that plays nothing isn't counted as a track.
                    continue;
                }
                // Mod channels that hold notes count as input tracks even though they never become
                // Groovy tracks.
                tracksIn++;
                if (channel.type() == BeepBoxSong.ChannelType.MOD) {
                    // Modulators steer the mix, not the notes - they are reported as dropped.
                    dropped.add(label);
                    continue;
                }
                notesIn += played;
                var mapped = mapChannel(channel);
                if (mapped == null) {
                    // Every note was dropped within the channel; its own reports say what was lost.
                    continue;
                }
                // The cap is checked after mapping, so channels are kept in channel order and
                // those past MAX_TRACKS are dropped; their note losses are never reported, since
                // only kept channels feed the tally below.
                if (kept.size() < SongLimits.MAX_TRACKS) {
                    kept.add(mapped);
                } else {
                    dropped.add(label);
                }
            }
            if (!dropped.isEmpty()) {
                issues.add(IssueCode.TRACKS_DROPPED, dropped.size(), String.join(", ", dropped));
            }

            long notesKept = 0;
            var tracks = new ArrayList<Track>();
            var choices = new ArrayList<String>();
            var effects = new LinkedHashSet<String>();
            var effectTracks = 0;
            var mergedTracks = 0;
            var noteIssues = new Counts();
            for (var m : kept) {
                tracks.add(m.track());
                noteIssues.addAll(m.counts());
                notesKept += m.notesKept();
                // Drops the prefix up to the colon, so "chip square" mapped to "groovy:lead" reads
                // "chip square → lead"; a choice without a colon stays whole because indexOf
                // returns -1.
                choices.add(m.instrumentLabel() + " → " + m.instrumentChoice().substring(m.instrumentChoice().indexOf(':') + 1));
                if (!m.effects().isEmpty()) {
                    effectTracks++;
                    effects.addAll(m.effects());
                }
                if (m.merged()) {
                    mergedTracks++;
                }
            }
            // Note losses are reported only now, summed over all kept channels, so each code
            // appears once for the whole song.
            noteIssues.into(issues);
            // The sound choices are reported so the mapping is visible.
            if (!kept.isEmpty()) {
                // The count is the number of kept tracks while the listed mappings are
                // deduplicated: two square-wave leads list "chip square → lead" once.
                issues.add(IssueCode.INSTRUMENT_MAPPED, kept.size(), String.join(", ", new LinkedHashSet<>(choices)));
            }
            issues.add(IssueCode.INSTRUMENTS_MERGED, mergedTracks, null);
            issues.add(IssueCode.EFFECTS_DROPPED, effectTracks, String.join(", ", effects));

            if (tracks.isEmpty()) {
                issues.add(IssueCode.EMPTY_SONG);
            }

            // Note totals are summed as long and capped into int only here.
            var stats = new ImportStats(tracksIn, tracks.size(), clampInt(notesIn), clampInt(notesKept), 0);
            // The bar count is raised to MIN_BARS when the clamped count is smaller.
            var result = tracks.isEmpty() ? null
                    : new Song(name, "", songTempo, groovyBeats, 0, Math.max(SongLimits.MIN_BARS, bars), tracks);
            // With no tracks the result carries no song, and EMPTY_SONG has already been reported.
            return issues.finish(result, source, stats);
        }

        /** Notes the channel's sequence plays within the first barLimit bars. */
        private long playedNotes(BeepBoxSong.Channel channel, int barLimit) {
            long n = 0;
            // Bars past the end of the sequence add nothing, so a short sequence just counts fewer
            // bars.
            for (int bar = 0; bar < Math.min(barLimit, channel.sequence().size()); bar++) {
                var p = patternAt(channel, channel.sequence().get(bar));
                if (p != null) {
                    n += p.notes().size();
                }
            }
            return n;
        }

        /**
         * Sequence entries are 1-based: null, 0, negative or past the pattern list all mean a
         * silent bar. With two patterns, entry 2 is the second pattern and entry 3 is silence.
         */
        private static BeepBoxSong.BBPattern patternAt(BeepBoxSong.Channel channel, Integer entry) {
            return entry == null || entry < 1 || entry > channel.patterns().size()
                    ? null : channel.patterns().get(entry - 1);
        }

        /**
         * Returns null when no bar keeps an audible note; otherwise the track's sequence has
         * exactly bars entries, each 0 for silence or a 1-based index into the new pattern list.
         */
        private MappedChannel mapChannel(BeepBoxSong.Channel channel) {
            var drum = channel.type() == BeepBoxSong.ChannelType.DRUM;

            // One Groovy pattern per distinct BeepBox pattern used, in order of first occurrence.
            var mapped = new HashMap<Integer, MappedPattern>();
            // Keyed by BeepBox entry; only entries whose pattern keeps a note get an index, so
            // patterns that lose every note leave no gap in the numbering.
            var newIndex = new LinkedHashMap<Integer, Integer>();
            var patterns = new ArrayList<Pattern>();
            var sequence = new ArrayList<Integer>(bars);
            var counts = new Counts();
            var notesKept = 0;
            // MIDI pitches of every played bar, added again for each use of a pattern, so
            // often-played patterns weigh more in the bass median.
            var midi = new ArrayList<Integer>();
            boolean chords = false;
            // The first instrument played is the track's voice; using more than one is reported
            // as merged.
            Integer firstInstrument = null;
            // Holds clamped indexes, so out-of-range references fold onto the first or last
            // instrument and aren't counted as extra instruments.
            var usedInstruments = new TreeSet<Integer>();

            for (int bar = 0; bar < bars; bar++) {
                // Bars past the end of the channel's sequence play silence.
                var entry = bar < channel.sequence().size() ? channel.sequence().get(bar) : null;
                var source = patternAt(channel, entry);
                if (source == null || source.notes().isEmpty()) {
                    sequence.add(0);
                    continue;
                }
                // Each distinct entry is mapped once and reused, but its tally is added for every
                // bar that plays it: a pattern with one quantized note used in four bars reports
                // four.
                var m = mapped.computeIfAbsent(entry, e -> mapPattern(source, drum));
                counts.addAll(m.counts());
                midi.addAll(m.midiPitches());
                chords |= m.hasChord();
                // A pattern naming no instrument plays instrument 0.
                var instruments = source.instruments().isEmpty() ? List.of(0) : source.instruments();
                if (firstInstrument == null) {
                    firstInstrument = instrumentIndex(channel, instruments.getFirst());
                }
                for (int i : instruments) {
                    usedInstruments.add(instrumentIndex(channel, i));
                }
                // Its losses and instruments were already counted above, so a pattern whose notes
                // were all dropped still counts toward the merge and effects reports.
                if (m.notes().isEmpty()) {
                    // A pattern with nothing audible keeps its bar empty.
                    sequence.add(0);
                    continue;
                }
                notesKept += m.notes().size();
                var index = newIndex.get(entry);
                if (index == null) {
                    patterns.add(new Pattern(m.notes()));
                    // Indexes start at 1 because 0 marks a silent bar in the sequence.
                    index = patterns.size();
                    newIndex.put(entry, index);
                }
                sequence.add(index);
            }

            if (patterns.isEmpty()) {
                return null; // nothing audible survived
            }

            // firstInstrument is set by now, since a pattern is kept only after the instrument
            // step has run for it.
            var instrument = instrumentAt(channel, firstInstrument);
            var label = label(instrument);
            // Drum channels always take the kit; pitched ones choose from the first instrument and
            // the pitches before any octave shift.
            var choice = drum ? "groovy:kit" : choosePitched(instrument, midi);
            // A chord effect only counts when the channel actually plays chords.
            var effects = new LinkedHashSet<String>();
            // Effects come from every instrument used, not only the one that names the track.
            for (int i : usedInstruments) {
                var used = instrumentAt(channel, i);
                if (used == null) {
                    continue;
                }
                for (var effect : used.effects()) {
                    if (CHORD_EFFECTS.contains(effect) && !chords) {
                        continue;
                    }
                    // Each effect name is cleaned and capped at 40 characters; names that clean to
                    // an empty string are removed just after.
                    effects.add(cleanText(effect, 40));
                }
            }
            effects.remove("");
            var track = new Track(drum ? TrackKind.DRUM : TrackKind.PITCH, choice, SongLimits.DEFAULT_VOLUME, patterns, sequence);
            // Merged means more than one distinct instrument after clamping.
            return new MappedChannel(track, counts, notesKept, label, choice, effects, usedInstruments.size() > 1);
        }

        private static int instrumentIndex(BeepBoxSong.Channel channel, int index) {
            // Clamps into the instrument list: with three instruments, 7 becomes 2 and -1 becomes
            // 0; with none the upper bound is -1 and the result is 0, which instrumentAt checks
            // for before indexing.
            return Math.max(0, Math.min(channel.instruments().size() - 1, index));
        }

        private static BeepBoxSong.Instrument instrumentAt(BeepBoxSong.Channel channel, Integer index) {
            if (channel.instruments().isEmpty()) {
                return null;
            }
            return channel.instruments().get(instrumentIndex(channel, index == null ? 0 : index));
        }

        private static String label(BeepBoxSong.Instrument instrument) {
            // Unknown types read "unknown"; chip and noise instruments add their wave when it is a
            // known one, as in "chip square", and other types give the type alone.
            if (instrument == null || !BeepBoxJson.INSTRUMENT_TYPE_NAMES.contains(instrument.type())) {
                return "unknown";
            }
            var hasWave = instrument.type().equals("chip") || instrument.type().equals("noise");
            return hasWave && KNOWN_WAVES.contains(instrument.wave())
                    ? instrument.type() + " " + instrument.wave() : instrument.type();
        }

        /** Picks a Groovy sound: bass for a low part, otherwise by the instrument's type and wave. */
        private static String choosePitched(BeepBoxSong.Instrument instrument, List<Integer> midi) {
            if (!midi.isEmpty()) {
                var sorted = new ArrayList<>(midi);
                sorted.sort(null);
                // The median, not the extremes: a single note in the depths doesn't make a bass part.
                var reference = sorted.get((sorted.size() - 1) / 2);
                // For an even count this takes the lower middle: sorted [40, 45, 60, 72] uses 45,
                // which is below 48, so the part becomes bass.
                if (reference < BASS_BELOW) {
                    return "groovy:bass";
                }
            }
            // With no instrument to go by, a part that isn't low becomes keys.
            if (instrument == null) {
                return "groovy:keys";
            }
            // Matched against BeepBox type names; any type not listed falls back to keys.
            return switch (instrument.type()) {
                case "chip" -> LEAD_WAVES.contains(instrument.wave()) ? "groovy:lead"
                        : KEYS_WAVES.contains(instrument.wave()) ? "groovy:keys" : "groovy:keys";
                case "PWM" -> "groovy:lead";
                case "FM" -> "groovy:keys";
                case "Picked String" -> "groovy:pluck";
                case "harmonics", "spectrum", "supersaw" -> "groovy:pad";
                default -> "groovy:keys";
            };
        }

        /**
         * Mutable so that notes sharing a start step can be folded into one and their end cut
         * later.
         */
        private static final class Pending {
            int start, end;
            int velocity;
            TreeSet<Integer> pitches;

            Pending(int start, int end, int velocity, TreeSet<Integer> pitches) {
                this.start = start;
                this.end = end;
                this.velocity = velocity;
                this.pitches = pitches;
            }
        }

        /**
         * Maps one BeepBox pattern onto a single bar of stepsPerBar steps. Notes are filtered,
         * moved onto the step grid, merged when they start on the same step, trimmed to the chord
         * limit and cut where the next note begins. Each loss is counted by kind and added to the
         * tally only at the end.
         */
        private MappedPattern mapPattern(BeepBoxSong.BBPattern pattern, boolean drum) {
            var counts = new Counts();
            var midiPitches = new ArrayList<Integer>();
            boolean hasChord = false;
            var pending = new ArrayList<Pending>();
            int quantized = 0;
            int shortened = 0;
            int silent = 0;
            int outOfRange = 0;
            int shifted = 0;
            int bends = 0;
            int split = 0;
            for (var note : pattern.notes()) {
                var points = note.points();
                if (points.isEmpty() || note.pitches().isEmpty()) {
                    // A note without points or pitches has no time bounds or no sound: dropped.
                    outOfRange++;
                    continue;
                }
                int maxVolume = 0;
                var firstBend = points.getFirst().pitchBend();
                boolean bent = false;
                // The loudest point sets the velocity; any point whose bend differs from the first
                // marks the note as bent.
                for (var p : points) {
                    maxVolume = Math.max(maxVolume, p.volume());
                    if (p.pitchBend() != firstBend) {
                        bent = true;
                    }
                }
                if (maxVolume <= 0) {
                    silent++;
                    continue;
                }
                // The starting bend is applied to every pitch; later bends are dropped.
                var pitches = new TreeSet<Integer>();
                boolean moved = false;
                for (int i : note.pitches()) {
                    // Summed as long so extreme pitch and bend values can't overflow.
                    long base = i + (long) firstBend;
                    if (drum) {
                        // Drum rows outside the kit's slots are discarded one by one; the note is
                        // dropped only if none remain.
                        if (base >= 0 && base < SongLimits.DRUM_SLOTS) {
                            pitches.add((int) base);
                        }
                    } else {
                        long midi = base + BASE_PITCH_C + key;
                        // Recorded before any octave shift and clamped to int, for the bass
                        // choice.
                        midiPitches.add((int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, midi)));
                        long into = midi;
                        if (into < SongLimits.MIN_PITCH) {
                            // Raises by the fewest whole octaves that reach MIN_PITCH: (gap + 11)
                            // / 12 rounds up, so a pitch 5 below needs one octave and one 13 below
                            // needs two.
                            into += 12 * ((SongLimits.MIN_PITCH - into + 11) / 12);
                        }
                        if (into > SongLimits.MAX_PITCH) {
                            // The same rounding in the other direction brings a high pitch down by
                            // whole octaves, so pitched notes are moved rather than dropped for
                            // range.
                            into -= 12 * ((into - SongLimits.MAX_PITCH + 11) / 12);
                        }
                        // Two pitches shifted onto the same value collapse into one entry of the
                        // set.
                        if (into != midi) {
                            moved = true;
                        }
                        pitches.add((int) into);
                    }
                }
                if (pitches.isEmpty()) {
                    outOfRange++;
                    continue;
                }
                if (moved) {
                    shifted++;
                }
                if (bent) {
                    bends++;
                }
                if (note.continuesLastPattern()) {
                    split++;
                }
                // Judged on the raw pitch list, so a note counts as a chord even if its pitches
                // collapse in the set.
                if (note.pitches().size() > 1) {
                    hasChord = true;
                }

                // Parts onto this bar's step grid, six parts per step.
                int startPart = Math.min(note.startPart(), note.endPart());
                // Taking the min and max keeps the span forward even when the last point's part
                // lies before the first.
                int endPart = Math.max(note.startPart(), note.endPart());
                // floorMod gives negative parts the same remainder rule; a note counts as
                // quantized if either edge misses a step boundary.
                if (Math.floorMod(startPart, PARTS_PER_STEP) != 0 || Math.floorMod(endPart, PARTS_PER_STEP) != 0) {
                    quantized++;
                }
                // roundToStep rounds half up: with six parts per step, part 8 goes to step 1 and
                // part 9 to step 2.
                long start = roundToStep(startPart);
                long end = roundToStep(endPart);
                // The start is forced into the bar; an end past the bar is cut to the bar's end
                // and counted as shortened.
                start = Math.max(0, Math.min(stepsPerBar - 1, start));
                if (end > stepsPerBar) {
                    end = stepsPerBar;
                    shortened++;
                }
                // For example, parts 7 and 8 both round to step 1, giving start 1 and end 2.
                if (end <= start) {
                    // Rounding collapsed the note; it keeps one step.
                    end = start + 1;
                }
                // Velocity is capped at MAX_VELOCITY here and raised to MIN_VELOCITY when the Note
                // is built.
                pending.add(new Pending((int) start, (int) end, Math.min(SongLimits.MAX_VELOCITY, maxVolume), pitches));
            }

            // Notes landing on one quantized step merge into a chord.
            pending.sort((a, b) -> Integer.compare(a.start, b.start));
            // The sort is stable and puts equal starts side by side, so comparing with the last
            // merged entry finds every note on the same step; the first absorbs the others'
            // pitches, latest end and loudest velocity.
            var merged = new ArrayList<Pending>();
            for (var p : pending) {
                var last = merged.isEmpty() ? null : merged.getLast();
                if (last != null && last.start == p.start) {
                    last.pitches.addAll(p.pitches);
                    last.end = Math.max(last.end, p.end);
                    last.velocity = Math.max(last.velocity, p.velocity);
                } else {
                    merged.add(p);
                }
            }

            int trimmed = 0;
            for (var p : merged) {
                // Notes that were separate in BeepBox but merged onto one step also count as a
                // chord here.
                if (p.pitches.size() > 1) {
                    hasChord = true; // counted as sounded, before any trim
                }
                if (p.pitches.size() <= SongLimits.MAX_PITCHES_PER_NOTE) {
                    continue;
                }
                // Counted once per note, however many pitches it loses.
                trimmed++;
                while (p.pitches.size() > SongLimits.MAX_PITCHES_PER_NOTE) {
                    // Drums lose their highest rows, pitched chords their lowest pitches.
                    if (drum) {
                        p.pitches.pollLast();
                    } else {
                        p.pitches.pollFirst();
                    }
                }
            }

            var notes = new ArrayList<Note>(merged.size());
            for (int i = 0; i < merged.size(); i++) {
                var p = merged.get(i);
                // Starts are distinct and ascending after merging, so cutting at the next start
                // still leaves at least one step.
                if (i + 1 < merged.size() && p.end > merged.get(i + 1).start) {
                    // A note held past the next one's start is cut where the next one begins.
                    p.end = merged.get(i + 1).start;
                    shortened++;
                }
                // List.copyOf of the sorted set stores the pitches in ascending order.
                notes.add(new Note(p.start, p.end - p.start, Math.max(SongLimits.MIN_VELOCITY, p.velocity), List.copyOf(p.pitches)));
            }

            counts.add(IssueCode.NOTES_QUANTIZED, quantized, null);
            counts.add(IssueCode.NOTES_SHORTENED, shortened, null);
            // NOTES_DROPPED is added twice with different details; Counts joins them into one
            // count listing both reasons.
            counts.add(IssueCode.NOTES_DROPPED, silent, "silent");
            counts.add(IssueCode.NOTES_DROPPED, outOfRange, drum ? "unknown drums" : "no pitch");
            counts.add(IssueCode.CHORDS_TRIMMED, trimmed, null);
            counts.add(IssueCode.PITCHES_SHIFTED, shifted, null);
            counts.add(IssueCode.BENDS_DROPPED, bends, null);
            counts.add(IssueCode.NOTES_SPLIT, split, null);
            return new MappedPattern(List.copyOf(notes), counts, List.copyOf(midiPitches), hasChord);
        }

        private static long roundToStep(int part) {
            // Adds half a step before floorDiv, rounding to the nearest step with halves going up;
            // floorDiv keeps negatives consistent, so part -3 becomes step 0 and part -4 becomes
            // step -1.
            return Math.floorDiv(part + PARTS_PER_STEP / 2L, PARTS_PER_STEP);
        }
    }

    /** Cleans text for Groovy with [SongText], capped at max characters. */
    static String cleanText(String text, int max) {
        return SongText.clean(text, max);
    }

    private static int clampInt(long n) {
        // Saturates instead of wrapping when a long count passes Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, n);
    }

    /**
     * Builds a new list so neither source list is changed; used once to form KNOWN_WAVES.
     */
    private static List<String> concat(List<String> a, List<String> b) {
        var all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }
}
