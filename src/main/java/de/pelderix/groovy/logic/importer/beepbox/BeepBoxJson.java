package de.pelderix.groovy.logic.importer.beepbox;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import de.pelderix.groovy.logic.importer.IssueCode;
import de.pelderix.groovy.logic.song.SongLimits;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the JSON format of a BeepBox song.
 *
 * <p>The JSON is parsed and then read tolerantly, recovering what it can from
 * sloppy or older song data. No audio is ever produced — the result records
 * instruments and musical content only, as symbolic data.
 *
 * <p>A text that is not valid JSON, or an object without a {@code channels}
 * array, is {@link IssueCode#MALFORMED}; too many notes or bars are
 * {@link IssueCode#INPUT_TOO_LARGE}.
 */
public final class BeepBoxJson {

	static final int PARTS_PER_BEAT = 24;
	static final int MAX_PITCH = 84;
	static final int DRUM_COUNT = 12;
	static final int MAX_CHORD_SIZE = 4;
	static final int NOTE_SIZE_MAX = 3;
	static final int PITCH_OCTAVES = 7;
	static final int BEATS_PER_BAR_MIN = 3;
	static final int BEATS_PER_BAR_MAX = 16;
	static final int LAYERED_INSTRUMENT_COUNT_MAX = 4;
	static final int PATTERN_INSTRUMENT_COUNT_MAX = 10;
	static final int PAN_CENTER = 4;
	static final int PAN_MAX = 8;

	/** Upper bound of bars times channels that the reader expands. */
	static final long MAX_SEQUENCE_CELLS = 4_000_000;

	private BeepBoxJson() {
	}

	/** Outcome of reading BeepBox JSON: a song or a failure, exactly one present. */
	public record Parsed(Optional<BeepBoxSong> song, IssueCode error, String detail) {

		static Parsed ok(final BeepBoxSong song) {
			return new Parsed(Optional.of(song), null, "");
		}

		static Parsed failure(final IssueCode error, final String detail) {
			return new Parsed(Optional.empty(), error, detail);
		}
	}

	// Positional name tables; the indices read from a song refer into them.

	static final List<String> INSTRUMENT_TYPE_NAMES = List.of(
			"chip", "FM", "noise", "spectrum", "drumset", "harmonics", "PWM", "Picked String", "supersaw");
	static final List<String> CHIP_WAVES = List.of(
			"rounded", "triangle", "square", "1/4 pulse", "1/8 pulse", "sawtooth", "double saw", "double pulse", "spiky");
	static final List<String> CHIP_NOISES = List.of(
			"retro", "white", "clang", "buzz", "hollow");
	static final List<String> EFFECT_NAMES = List.of(
			"reverb", "chorus", "panning", "distortion", "bitcrusher", "note filter", "echo", "pitch shift", "detune",
			"vibrato", "transition type", "chord type");
	/** Fixed listing order: transition, chord, pitch shift, detune, vibrato,
	 *  note filter, distortion, bitcrusher, panning, chorus, echo, reverb. */
	static final int[] EFFECT_ORDER = {10, 11, 7, 8, 9, 5, 3, 4, 2, 1, 6, 0};
	static final int FX_REVERB = 0;
	static final int FX_PANNING = 2;
	static final int FX_VIBRATO = 9;
	static final int FX_TRANSITION = 10;
	static final int FX_CHORD = 11;

	static final List<String> TRANSITIONS = List.of(
			"normal", "interrupt", "continue", "slide", "slide in pattern");
	static final List<String> CHORDS = List.of(
			"simultaneous", "strum", "arpeggio", "custom interval");
	static final List<String> VIBRATOS = List.of(
			"none", "light", "delayed", "heavy", "shaky");

	/** Old chip waves keyed by the name they were saved as. */
	static final Map<String, Integer> LEGACY_WAVES = Map.of(
			"triangle", 1, "square", 2, "pulse wide", 3, "pulse narrow", 4,
			"sawtooth", 5, "double saw", 6, "double pulse", 7, "spiky", 8,
			"plateau", 0);

	/** Old transition names mapped to the current ones. */
	static final Map<String, String> LEGACY_TRANSITIONS = Map.ofEntries(
			Map.entry("binary", "interrupt"),
			Map.entry("seamless", "interrupt"),
			Map.entry("sudden", "normal"),
			Map.entry("hard", "normal"),
			Map.entry("smooth", "normal"),
			Map.entry("soft", "normal"),
			Map.entry("slide", "slide in pattern"),
			Map.entry("cross fade", "normal"),
			Map.entry("hard fade", "normal"),
			Map.entry("medium fade", "normal"),
			Map.entry("soft fade", "normal"));

	/** Old single-choice effects; the index doubles as the effect flag bits. */
	static final List<String> LEGACY_EFFECTS = List.of(
			"none", "reverb", "chorus", "chorus & reverb");

	static final Map<Character, Integer> KEY_LETTERS = Map.of(
			'C', 0, 'D', 2, 'E', 4, 'F', 5, 'G', 7, 'A', 9, 'B', 11);
	static final Map<Character, Integer> KEY_ACCIDENTALS = Map.of(
			Character.valueOf('#'), 1, Character.valueOf('\u266f'), 1,
			Character.valueOf('b'), -1, Character.valueOf('\u266d'), -1);

	/**
	 * Parses a BeepBox song from its JSON text.
	 *
	 * @param text the JSON text to read
	 * @return a song, or a stable error code
	 */
	public static Parsed read(final String text) {
		if (text == null) {
			return Parsed.failure(IssueCode.MALFORMED, "no text");
		}
		final JsonElement root;
		try {
			// Strict parsing of a single JSON value; anything after it is rejected.
			final JsonReader reader = new JsonReader(new StringReader(text));
			reader.setLenient(false);
			root = JSON_ELEMENT.read(reader);
			// Ensures exactly one top-level value; trailing content such as a second object is
			// refused.
			if (reader.peek() != JsonToken.END_DOCUMENT) {
				return Parsed.failure(IssueCode.MALFORMED, "text after the JSON");
			}
		} catch (final JsonParseException | IOException | IllegalStateException e) {
			return Parsed.failure(IssueCode.MALFORMED, "not valid JSON" + position(e));
		} catch (final StackOverflowError e) {
			// Deep nesting is reported as malformed instead of escaping as an error.
			return Parsed.failure(IssueCode.MALFORMED, "the JSON is nested too deeply");
		}
		if (!root.isJsonObject()) {
			return Parsed.failure(IssueCode.MALFORMED, "not a BeepBox song (no JSON object)");
		}
		final JsonObject song = root.getAsJsonObject();
		if (!(song.get("channels") instanceof JsonArray channelsJson)) {
			return Parsed.failure(IssueCode.MALFORMED, "not a BeepBox song (no channels list)");
		}
		// Content limit: songs with too many notes are refused before any reading work.
		final long notes = countNotes(channelsJson);
		// Every entry of every notes list counts, including entries later skipped as invalid.
		if (notes > SongLimits.MAX_IMPORT_SOURCE_EVENTS) {
			return Parsed.failure(IssueCode.INPUT_TOO_LARGE, notes + " notes");
		}
		return new Reader(song, channelsJson).read();
	}

	/** Gson names its position in the failure message only. */
	private static String position(final Exception e) {
		// A null message becomes "null", which does not match, so no position is added.
		final Matcher m = GSON_POSITION.matcher(String.valueOf(e.getMessage()));
		return m.find() ? " (line " + m.group(1) + ", column " + m.group(2) + ")" : "";
	}

	private static final TypeAdapter<JsonElement> JSON_ELEMENT =
			new Gson().getAdapter(JsonElement.class);

	private static final Pattern GSON_POSITION =
			Pattern.compile("line (\\d+) column (\\d+)");

	/** Counts the notes of all patterns before any reading work. */
	static long countNotes(final JsonArray channels) {
		long count = 0;
		for (final JsonElement channel : channels) {
			// Channels or patterns that are not objects, or that lack these lists, count as zero.
			if (channel instanceof JsonObject c && c.get("patterns") instanceof JsonArray patterns) {
				for (final JsonElement pattern : patterns) {
					if (pattern instanceof JsonObject p && p.get("notes") instanceof JsonArray n) {
						count += n.size();
					}
				}
			}
		}
		return count;
	}

	/** The whole reading of one song. */
	private static final class Reader {
		private final JsonObject json;
		private final JsonArray channelsJson;

		private int beatsPerBar = 8;
		private int ticksPerBeat = 4;
		private boolean layeredInstruments;
		private boolean patternInstruments;
		private int legacyGlobalReverb;
		private int patternsPerChannel = 1;

		Reader(final JsonObject json, final JsonArray channelsJson) {
			this.json = json;
			this.channelsJson = channelsJson;
		}

		Parsed read() {
			final int version = defined(json.get("version")) ? int32(json.get("version")) : 0;
			final String name = json.get("name") instanceof JsonPrimitive p && p.isString()
					? p.getAsString() : "";

			final int key = readKey(json.get("key"));
			final int tempo = defined(json.get("beatsPerMinute")) ? int32(json.get("beatsPerMinute")) : 150;

			if (defined(json.get("reverb"))) {
				// Old songs' global reverb, kept in 0..3. Any non-zero value lets instruments
				// without their own reverb keep the reverb flag.
				legacyGlobalReverb = jsClamp(0, 4, int32(json.get("reverb")));
			}

			if (defined(json.get("beatsPerBar"))) {
				beatsPerBar = Math.max(BEATS_PER_BAR_MIN, Math.min(BEATS_PER_BAR_MAX, int32(json.get("beatsPerBar"))));
			}
			if (defined(json.get("ticksPerBeat"))) {
				final int ticks = int32(json.get("ticksPerBeat"));
				// Zero is replaced because the tick scaling in readNote divides by this value.
				ticksPerBeat = ticks == 0 ? 4 : ticks;
			}

			// These maxima must be known before any channel is read. The pattern count caps every
			// sequence entry, and the two instrument flags below shape each readChannel and
			// readPattern call.
			int maxInstruments = 1;
			// Starting at 1 gives every song at least one bar, even when no channel has a
			// sequence.
			long maxBars = 1; // bounds the sequence lists built below
			for (final JsonElement c : channelsJson) {
				final JsonObject channel = asObject(c);
				if (channel.get("instruments") instanceof JsonArray instrumentArray) {
					maxInstruments = Math.max(maxInstruments, instrumentArray.size());
				}
				if (channel.get("patterns") instanceof JsonArray patternArray) {
					patternsPerChannel = Math.max(patternsPerChannel, patternArray.size());
				}
				if (channel.get("sequence") instanceof JsonArray sequenceArray) {
					maxBars = Math.max(maxBars, sequenceArray.size());
				}
			}

			layeredInstruments = defined(json.get("layeredInstruments")) && truthy(json.get("layeredInstruments"));
			// Without the flag, per-pattern instruments are assumed as soon as any channel has
			// more than one instrument.
			patternInstruments = defined(json.get("patternInstruments"))
					? truthy(json.get("patternInstruments"))
					: maxInstruments > 1;

			// Both factors fit in an int, so the long product cannot overflow. After this check
			// barCount is at most 4,000,000 and the cast below is exact.
			if (maxBars * Math.max(1, channelsJson.size()) > MAX_SEQUENCE_CELLS) {
				return Parsed.failure(IssueCode.INPUT_TOO_LARGE, maxBars + " bars in " + channelsJson.size() + " channels");
			}
			final int barCount = (int) maxBars;

			int loopStart = 0;
			int loopLength = 4;
			if (defined(json.get("introBars"))) {
				// The intro length ends up in 0..barCount-1.
				loopStart = jsClamp(0, barCount, int32(json.get("introBars")));
			}
			if (defined(json.get("loopBars"))) {
				loopLength = jsClamp(1, barCount - loopStart + 1, int32(json.get("loopBars")));
			}

			final List<BeepBoxSong.Channel> pitch = new ArrayList<>();
			final List<BeepBoxSong.Channel> drum = new ArrayList<>();
			final List<BeepBoxSong.Channel> mod = new ArrayList<>();
			for (int i = 0; i < channelsJson.size(); i++) {
				final JsonObject channel = asObject(channelsJson.get(i));
				final BeepBoxSong.ChannelType type;
				final JsonElement typeJson = channel.get("type");
				if (defined(typeJson)) {
					final String t = typeJson instanceof JsonPrimitive p && p.isString()
							? p.getAsString() : "";
					// Any type other than the strings "drum" and "mod", a non-string included,
					// reads as pitch.
					type = t.equals("drum") ? BeepBoxSong.ChannelType.DRUM
							: t.equals("mod") ? BeepBoxSong.ChannelType.MOD
							: BeepBoxSong.ChannelType.PITCH;
				} else {
					// untyped channels: the first three are pitch channels
					type = i >= 3
							? BeepBoxSong.ChannelType.DRUM : BeepBoxSong.ChannelType.PITCH;
				}
				final BeepBoxSong.Channel read = readChannel(channel, type, barCount);
				(type == BeepBoxSong.ChannelType.PITCH ? pitch
						: type == BeepBoxSong.ChannelType.DRUM ? drum : mod).add(read);
			}
			// Channels are regrouped by type: all pitch channels, then drum, then mod, whatever
			// their order in the file.
			final List<BeepBoxSong.Channel> channels = new ArrayList<>(pitch);
			channels.addAll(drum);
			channels.addAll(mod);

			return Parsed.ok(new BeepBoxSong(version, name, key, beatsPerBar, tempo,
					loopStart, loopLength, barCount, channels));
		}

		private static int readKey(final JsonElement key) {
			if (key instanceof JsonPrimitive p) {
				if (p.isNumber()) {
					// numeric keys wrap into 0..11
					return (int) (uint32(toNumber(p) + 1200) % 12);
				}
				if (p.isString()) {
					final String s = p.getAsString();
					if (s.isEmpty()) {
						return 0;
					}
					final Integer index = KEY_LETTERS.get(Character.toUpperCase(s.charAt(0)));
					if (index == null) {
						return 0;
					}
					final Integer offset = s.length() > 1
							? KEY_ACCIDENTALS.get(Character.toLowerCase(s.charAt(1))) : null;
					final int k = index + (offset == null ? 0 : offset);
					return Math.floorMod(k, 12);
				}
			}
			return 0;
		}

		private BeepBoxSong.Channel readChannel(final JsonObject channel, final BeepBoxSong.ChannelType type,
				final int barCount) {
			final boolean noise = type == BeepBoxSong.ChannelType.DRUM;

			int octave = 0;
			if (defined(channel.get("octaveScrollBar"))) {
				// The scroll bar value is shifted by one and kept in 0..7, so 3 gives 4. Drum
				// channels always end at 0.
				octave = jsClamp(0, PITCH_OCTAVES + 1, int32(channel.get("octaveScrollBar")) + 1);
				if (noise) {
					octave = 0;
				}
			}

			final List<BeepBoxSong.Instrument> instruments = new ArrayList<>();
			if (channel.get("instruments") instanceof JsonArray instrumentList) {
				// At most 1, 4 or 10 instruments are read, depending on the two flags.
				final int max = Math.max(layeredInstruments ? LAYERED_INSTRUMENT_COUNT_MAX : 1,
						patternInstruments ? PATTERN_INSTRUMENT_COUNT_MAX : 1);
				for (int i = 0; i < instrumentList.size() && i < max; i++) {
					instruments.add(readInstrument(asObject(instrumentList.get(i)), noise));
				}
			}
			// Every channel has at least one instrument, so instrumentCount is never zero in
			// readPattern and the clamps there stay in range.
			if (instruments.isEmpty()) {
				instruments.add(readInstrument(new JsonObject(), noise));
			}

			final List<BeepBoxSong.BBPattern> patterns = new ArrayList<>();
			if (channel.get("patterns") instanceof JsonArray patternList) {
				for (final JsonElement p : patternList) {
					patterns.add(readPattern(p, instruments.size(), noise));
				}
			}

			// References are kept one-based, so zero stays "silence".
			final List<Integer> sequence = new ArrayList<>(barCount);
			final JsonArray seq = channel.get("sequence") instanceof JsonArray sequenceArray ? sequenceArray : null;
			for (int bar = 0; bar < barCount; bar++) {
				final long entry = seq != null && bar < seq.size()
						? Math.min(patternsPerChannel, uint32(toNumber(seq.get(bar)))) : 0;
				sequence.add(entry > patterns.size() ? 0 : (int) entry);
			}

			return new BeepBoxSong.Channel(type, octave, instruments, patterns, sequence);
		}

		private BeepBoxSong.BBPattern readPattern(final JsonElement element, final int instrumentCount,
				final boolean noise) {
			final JsonObject pattern = element instanceof JsonObject o ? o : null;
			if (pattern == null) {
				// no pattern object: zero notes, and the first instrument if patterns name one
				return new BeepBoxSong.BBPattern(List.of(),
						patternInstruments ? List.of(0) : List.of());
			}

			final List<Integer> instruments = new ArrayList<>();
			if (patternInstruments) {
				if (pattern.get("instruments") instanceof JsonArray list) {
					// one-based in the file, zero-based in this reading
					final int perPattern = layeredInstruments
							? Math.min(LAYERED_INSTRUMENT_COUNT_MAX, instrumentCount) : 1;
					// One to perPattern entries are taken. An empty list still yields one entry,
					// whose missing value reads as 0 and clamps to instrument 0.
					final int count = jsClamp(1, perPattern + 1, list.size());
					for (int j = 0; j < count; j++) {
						final JsonElement i = j < list.size() ? list.get(j) : null;
						// With two instruments, a file index of 3 gives 2, which clamps to 1.
						instruments.add(jsClamp(0, instrumentCount, int32(i) - 1));
					}
				} else {
					// A missing "instrument" field reads as NaN, then 0, becomes -1 and clamps to
					// 0.
					instruments.add(jsClamp(0, instrumentCount, int32(pattern.get("instrument")) - 1));
				}
			}

			final List<BeepBoxSong.BBNote> notes = new ArrayList<>();
			if (pattern.get("notes") instanceof JsonArray list && !list.isEmpty()) {
				// The cap counts list entries, not accepted notes, so skipped entries use it up as
				// well. With 8 beats per bar, at most 192 entries are examined.
				final int maxNoteCount = Math.min(beatsPerBar * PARTS_PER_BEAT, list.size());
				int tickClock = 0;
				for (int j = 0; j < list.size() && j < maxNoteCount; j++) {
					final BeepBoxSong.BBNote note = readNote(list.get(j), tickClock, noise);
					if (note != null) {
						notes.add(note);
						// The next note may not start before this one's reported end.
						tickClock = note.endPart();
					}
				}
			}
			return new BeepBoxSong.BBPattern(notes, instruments);
		}

		private BeepBoxSong.BBNote readNote(final JsonElement element, final int tickClock, final boolean noise) {
			if (!(element instanceof JsonObject note)) {
				return null;
			}
			if (!(note.get("pitches") instanceof JsonArray pitchList) || pitchList.isEmpty()) {
				return null;
			}
			if (!(note.get("points") instanceof JsonArray pointList) || pointList.size() < 2) {
				return null;
			}

			// At most four unique pitches per note.
			final List<Integer> pitches = new ArrayList<>();
			for (final JsonElement p : pitchList) {
				final int pitch = int32(p);
				// Duplicates are skipped before counting, so [60, 60, 62] keeps two pitches, in
				// first-seen order.
				if (pitches.contains(pitch)) {
					continue;
				}
				pitches.add(pitch);
				if (pitches.size() >= MAX_CHORD_SIZE) {
					break;
				}
			}

			int startInterval = 0;
			int start = 0;
			int noteClock = tickClock;
			final List<int[]> pins = new ArrayList<>(); // interval, part, size 0-3
			for (final JsonElement p : pointList) {
				if (!(p instanceof JsonObject point) || !defined(point.get("tick"))) {
					continue;
				}
				final int interval = defined(point.get("pitchBend")) ? int32(point.get("pitchBend")) : 0;
				final double tick = toNumber(point.get("tick"));
				// With the default of 4 ticks per beat, tick 2 is part 12; with 3 ticks per beat
				// it is part 16.
				final double scaled = tick * PARTS_PER_BEAT / ticksPerBeat;
				if (Double.isNaN(scaled)) {
					continue; // NaN ticks are ignored
				}
				final long rounded = Math.round(scaled);
				// A point exactly at the end of the bar is still accepted; with 8 beats per bar
				// that is part 192.
				if (rounded > beatsPerBar * PARTS_PER_BEAT) {
					continue;
				}
				// Math.round maps -Infinity to Long.MIN_VALUE, so the value is held at the int
				// range before the cast.
				final int time = (int) Math.max(Integer.MIN_VALUE, rounded);
				final int size = defined(point.get("volume"))
						? Math.max(0, Math.min(NOTE_SIZE_MAX,
								(int) Math.round(int32(point.get("volume")) * (double) NOTE_SIZE_MAX / 100.0)))
						: NOTE_SIZE_MAX;

				// Only the first accepted point may lie at the previous note's end. Each later
				// point must come strictly after the last accepted one, so duplicate and backward
				// times are dropped, not reordered.
				if (pins.isEmpty()) {
					if (time < noteClock) {
						continue; // start: pin times must not lie before the previous note
					}
					start = time;
					startInterval = interval;
				} else if (time <= noteClock) {
					continue; // points must follow each other within the note
				}
				noteClock = time;
				pins.add(new int[] {interval - startInterval, time - start, size});
			}
			// Two accepted points are needed after filtering; the earlier size check only looked
			// at the raw list.
			if (pins.size() < 2) {
				return null;
			}

			// Pitches shifted out of range are dropped; a note with none left is skipped.
			final int maxPitch = noise ? DRUM_COUNT - 1 : MAX_PITCH;
			final List<Integer> kept = new ArrayList<>();
			int lowest = maxPitch;
			int highest = 0;
			for (final int pitch : pitches) {
				// The first point's bend is folded into the pitches, and later bends are kept
				// relative to it. Pitch 40 with a first bend of 2 becomes 42, and a second bend of
				// 5 is stored as 3.
				final int shifted = pitch + startInterval;
				if (shifted >= 0 && shifted <= maxPitch) {
					kept.add(shifted);
					lowest = Math.min(lowest, shifted);
					highest = Math.max(highest, shifted);
				}
			}
			if (kept.isEmpty()) {
				return null; // note would be empty
			}
			// Clamp each bend into range, then drop a middle point between two equal
			// ones — without changing the note's sound.
			for (int k = 0; k < pins.size(); k++) {
				final int[] pin = pins.get(k);
				// Each bend is clamped so that every kept pitch stays in range: with a lowest
				// pitch of 10, a bend of -12 becomes -10.
				if (pin[0] + lowest < 0) {
					pin[0] = -lowest;
				}
				if (pin[0] + highest > maxPitch) {
					pin[0] = maxPitch - highest;
				}
				if (k >= 2) {
					final int[] previous = pins.get(k - 1);
					final int[] beforePrevious = pins.get(k - 2);
					// Only bend and size are compared, not time.
					if (pin[0] == previous[0] && pin[0] == beforePrevious[0]
							&& pin[2] == previous[2] && pin[2] == beforePrevious[2]) {
						pins.remove(k - 1);
						// The removal shifts the current pin down one slot. This step keeps the
						// next pass from skipping a pin.
						k--;
					}
				}
			}

			// only a note starting at the beginning of the pattern can continue the last one
			final boolean continues = start == 0
					&& note.get("continuesLastPattern") instanceof JsonPrimitive c
					&& c.isBoolean() && c.getAsBoolean();

			final List<BeepBoxSong.Point> points = new ArrayList<>(pins.size());
			for (final int[] pin : pins) {
				// Pin times become pattern positions again and sizes go back to percent: size 2
				// gives 67, size 1 gives 33.
				points.add(new BeepBoxSong.Point(pin[1] + start, pin[0],
						(int) Math.round(pin[2] * 100.0 / NOTE_SIZE_MAX)));
			}
			return new BeepBoxSong.BBNote(kept, points, continues);
		}

		// --- instruments --------------------------------------------------

		private BeepBoxSong.Instrument readInstrument(final JsonObject instrument, final boolean noise) {
			final String typeName = stringOrNull(instrument.get("type"));
			int type = typeName == null ? -1 : indexOf(INSTRUMENT_TYPE_NAMES, typeName);
			if (type == -1) {
				// Unknown or missing types fall back to noise on drum channels and to chip
				// elsewhere.
				type = noise ? 2 : 0;
			}
			final String typeOut = INSTRUMENT_TYPE_NAMES.get(type);

			final String waveName = stringOrNull(instrument.get("wave"));
			String wave = "";
			if (type == 0) { // chip
				final Integer w = waveName == null ? null : LEGACY_WAVES.get(waveName);
				// Legacy names are looked up first: "plateau" gives 0 and "pulse wide" gives 3.
				// Unknown or missing names fall back to index 1.
				int index = w != null ? w : (waveName == null ? -1 : indexOf(CHIP_WAVES, waveName));
				wave = CHIP_WAVES.get(index == -1 ? 1 : index);
			} else if (type == 2) { // noise
				int index = waveName == null ? -1 : indexOf(CHIP_NOISES, waveName);
				wave = CHIP_NOISES.get(index == -1 ? 1 : index);
			}

			final JsonElement effectsJson = instrument.get("effects");
			boolean effectsList = effectsJson instanceof JsonArray;
			int effects;
			if (effectsJson instanceof JsonArray list) {
				effects = 0; // a list of effect names
				for (final JsonElement e : list) {
					final int index = indexOf(EFFECT_NAMES, stringOrNull(e));
					if (index >= 0) {
						// Each name sets the bit at its EFFECT_NAMES index: "echo" sets bit 6
						// (64).
						effects |= 1 << index;
					}
				}
			} else {
				// older songs: one named choice, its index used as the flag bits
				effects = indexOf(LEGACY_EFFECTS, stringOrNull(effectsJson));
				if (effects == -1) {
					effects = type == 2 ? 0 : 1; // default: reverb, none for noise
				}
			}

			int transition = 0;
			// older songs stored the transition as "envelope"
			final JsonElement transitionJson = truthy(instrument.get("transition"))
					? instrument.get("transition") : instrument.get("envelope");
			if (defined(transitionJson)) {
				final String name = stringOrNull(transitionJson);
				int index = indexOf(TRANSITIONS, name);
				// When either fade field is missing, a legacy name wins even over a current one.
				// "slide" then means "slide in pattern" (4) rather than "slide" (3).
				if (!defined(instrument.get("fadeInSeconds")) || !defined(instrument.get("fadeOutTicks"))) {
					// older names via the legacy table
					final String legacy = name == null ? null : LEGACY_TRANSITIONS.get(name);
					if (legacy != null) {
						index = indexOf(TRANSITIONS, legacy);
					}
				}
				if (index >= 0) {
					transition = index;
				}
				// The transition flag is added even to an effects list that leaves it out.
				if (transition != 0) {
					effects |= 1 << FX_TRANSITION;
				}
			}

			int chord = indexOf(CHORDS, stringOrNull(instrument.get("chord")));
			if ("harmony".equals(stringOrNull(instrument.get("chord")))) {
				// "harmony" is the old name of "simultaneous"
				chord = 0;
			}
			if (chord == -1) { // no known chord name
				chord = switch (type) {
					case 0, 2 -> 2;       // chip, noise: arpeggio
					case 1 -> 3;          // FM: custom interval
					case 7 -> 1;          // picked string: strum
					default -> 0;         // simultaneous
				};
			}
			// This old spelling in the chorus field overrides any chord read above.
			if ("custom harmony".equals(stringOrNull(instrument.get("chorus")))) {
				// old name of the custom interval chord
				chord = 3;
			}
			// Unlike the transition flag, the chord flag is derived only for songs without an
			// effects list.
			if (chord != 0 && !effectsList) {
				effects |= 1 << FX_CHORD;
			}

			final JsonElement vibratoJson = truthy(instrument.get("vibrato"))
					? instrument.get("vibrato") : instrument.get("effect");
			// Only "none" leaves the flag clear; unknown names and non-strings also set it.
			if (defined(vibratoJson) && indexOf(VIBRATOS, stringOrNull(vibratoJson)) != 0) {
				// older songs stored vibrato as "effect"
				effects |= 1 << FX_VIBRATO;
			}

			if (defined(instrument.get("pan"))) {
				// A pan of -100..100 maps to 0..8 around 4: 50 gives 6 and -100 gives 0. The value
				// is truncated first, so 12.9 reads as 12 and rounds to the center.
				final int pan = jsClamp(0, PAN_MAX + 1,
						(int) Math.round(PAN_CENTER + int32(instrument.get("pan")) * PAN_CENTER / 100.0));
				if (pan != PAN_CENTER) {
					effects |= 1 << FX_PANNING;
				}
			}

			if (!defined(instrument.get("reverb"))) {
				// without an own or a global reverb value the reverb flag is dropped
				if (legacyGlobalReverb == 0) {
					// Bit 0 is the reverb flag; this also strips reverb that came from an effects
					// list.
					effects &= ~1;
				}
			}

			final List<String> names = new ArrayList<>();
			// Names follow EFFECT_ORDER, not bit order. The transition and chord bits add a name
			// only for a non-default value, so a listed "transition type" with a normal transition
			// shows nothing.
			for (final int effect : EFFECT_ORDER) {
				if ((effects & 1 << effect) == 0) {
					continue;
				}
				if (effect == FX_TRANSITION) {
					if (transition != 0) {
						names.add(TRANSITIONS.get(transition) + " transition");
					}
				} else if (effect == FX_CHORD) {
					if (chord != 0) {
						names.add(CHORDS.get(chord));
					}
				} else {
					names.add(EFFECT_NAMES.get(effect));
				}
			}

			// These are listed after all effects.
			if (instrument.get("eqFilter") instanceof JsonArray eq && !eq.isEmpty()) {
				names.add("eq filter");
			}
			if (instrument.get("envelopes") instanceof JsonArray env && !env.isEmpty()) {
				names.add("envelopes");
			}

			return new BeepBoxSong.Instrument(typeOut, wave, names);
		}
	}

	static int indexOf(final List<String> names, final String name) {
		return name == null ? -1 : names.indexOf(name);
	}

	/** Missing values and JSON null both count as undefined. */
	static boolean defined(final JsonElement e) {
		return e != null && !e.isJsonNull();
	}

	static JsonObject asObject(final JsonElement e) {
		return e instanceof JsonObject o ? o : new JsonObject();
	}

	static String stringOrNull(final JsonElement e) {
		return e instanceof JsonPrimitive p && p.isString() ? p.getAsString() : null;
	}

	/** JavaScript truthiness of a JSON value as it is parsed here. */
	static boolean truthy(final JsonElement e) {
		if (!defined(e)) {
			return false;
		}
		if (e instanceof JsonPrimitive p) {
			if (p.isBoolean()) {
				return p.getAsBoolean();
			}
			if (p.isString()) {
				return !p.getAsString().isEmpty();
			}
			final double d = p.getAsDouble();
			return d != 0 && !Double.isNaN(d);
		}
		return true; // objects and arrays are always truthy
	}

	/** JavaScript {@code Number(x)}, with the exotic input shapes JSON allows. */
	static double toNumber(final JsonElement e) {
		// As in JavaScript, a missing value gives NaN and null gives 0.
		if (e == null) {
			return Double.NaN;
		}
		if (e.isJsonNull()) {
			return 0;
		}
		if (e instanceof JsonPrimitive p) {
			if (p.isBoolean()) {
				return p.getAsBoolean() ? 1 : 0;
			}
			if (p.isNumber()) {
				return p.getAsDouble();
			}
			return stringToNumber(p.getAsString());
		}
		if (e instanceof JsonArray a) {
			if (a.isEmpty()) {
				return 0;
			}
			// A one-element array converts as its element: [5] and ["5"] give 5, and [[5]]
			// recurses. Longer arrays, and an array holding an object, give NaN.
			if (a.size() == 1 && !(a.get(0) instanceof JsonObject)) {
				final JsonElement only = a.get(0);
				return only.isJsonNull() ? 0 : toNumber(only);
			}
		}
		return Double.NaN; // objects stringify to "[object Object]"
	}

	/** JavaScript string-to-number conversion (StringNumericLiteral). */
	static double stringToNumber(final String s) {
		final String t = s.strip();
		if (t.isEmpty()) {
			return 0;
		}
		try {
			// "0x1F" gives 31; a bare "0x" fails to parse and gives NaN.
			if (t.startsWith("0x") || t.startsWith("0X")) {
				return Long.parseLong(t.substring(2), 16);
			}
			if (t.equals("Infinity") || t.equals("+Infinity")) {
				return Double.POSITIVE_INFINITY;
			}
			if (t.equals("-Infinity")) {
				return Double.NEGATIVE_INFINITY;
			}
			// The filter keeps Double.parseDouble from taking forms such as "NaN" or "1d"; "-0x1"
			// also ends here as NaN.
			for (int i = 0; i < t.length(); i++) {
				final char c = t.charAt(i);
				// no 'd'/'f' suffixes or other letters: digits, sign, point and exponent only
				if ((c < '0' || c > '9') && c != '.' && c != 'e' && c != 'E' && c != '+' && c != '-') {
					return Double.NaN;
				}
			}
			// Forms like ".5" and "5." parse; "1e" or "--1" throw and give NaN.
			return Double.parseDouble(t);
		} catch (final NumberFormatException e) {
			return Double.NaN;
		}
	}

	/** Truncates, then wraps to a signed 32-bit value. */
	static int int32(final JsonElement e) {
		return int32(toNumber(e));
	}

	static int int32(final double d) {
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return 0;
		}
		final double truncated = d < 0 ? Math.ceil(d) : Math.floor(d);
		// Truncation keeps the value strictly within ±2^32, so the long cast is exact and the int
		// cast keeps the low 32 bits: 3e9 gives -1294967296, -1.9 gives -1, and NaN or infinities
		// give 0.
		return (int) (long) (truncated % 4294967296.0);
	}

	/** The same value, read as an unsigned 32-bit number. */
	static long uint32(final double d) {
		// Negative values come back in their unsigned form: -1 gives 4294967295.
		return int32(d) & 0xFFFFFFFFL;
	}

	/** Clamps {@code val} into {@code min <= val < max}. */
	static int jsClamp(final int min, int max, final int val) {
		// The upper bound is exclusive: jsClamp(0, 4, 7) is 3 and jsClamp(0, 4, -2) is 0.
		max--;
		if (val <= max) {
			return val >= min ? val : min;
		}
		return max;
	}
}
