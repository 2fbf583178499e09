package de.pelderix.groovy.instrument;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.logic.song.DrumSlot;
import de.pelderix.groovy.logic.synth.FilterMode;
import de.pelderix.groovy.logic.synth.InstrumentSpec;
import de.pelderix.groovy.logic.synth.KitSpec;
import de.pelderix.groovy.logic.synth.Presets;
import de.pelderix.groovy.logic.synth.Waveform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The data-file format of instruments.
 *
 * <p>Every field is optional with its default, so the smallest useful file is
 * {@code {"kind":"pitch"}}. The fields are the {@link InstrumentSpec} parts:
 *
 * <pre>{@code
 * {
 *   "kind": "pitch",
 *   "oscillator":  { "wave": ..., "pulse_width": ... },
 *   "oscillator2": { "wave": ..., "semitones": ..., "cents": ..., "mix": ... },
 *   "envelope":       { "attack": ..., "decay": ..., "sustain": ..., "release": ... },
 *   "filter":         { "mode": ..., "cutoff": ..., "resonance": ...,
 *     "key_track": ..., "envelope_octaves": ..., "envelope_decay": ... },
 *   "pitch_envelope": { "semitones": ..., "decay": ... },
 *   "gain": ...,
 *   "octave": ...
 * }
 * }</pre>
 *
 * <p>{@code "kind": "drum"} is a kit ({@code {"voices": {...}}}, keyed by the lowercase
 * {@link DrumSlot} names); {@code "none"} keeps the id out altogether, so it plays the
 * built-in sound.
 *
 * <p>No field is required, and a field written on the wrong kind is reported and left out.
 * Whatever cannot be read is used as a default and reported by {@link #report}, which also
 * hands it to {@link #collecting} when that is running.
 */
public final class InstrumentCodec {
	/** Per-thread sink for {@link #report} while an instrument is being decoded. */
	private static final ThreadLocal<List<String>> COLLECT = new ThreadLocal<>();

	private InstrumentCodec() {
	}

	/** Report a problem about reading an instrument: log it and feed {@link #COLLECT}. */
	static void report(String problem) {
		// The sink is null outside collecting(), so only then is the problem just logged.
		var sink = COLLECT.get();
		if (sink != null) {
			sink.add(problem);
		}
		Groovy.LOGGER.warn("Instrument data (groovy:instrument): {}", problem);
	}

	/**
	 * Run {@code job} while collecting every problem {@link #report} is given on this thread.
	 */
	public static List<String> collecting(Runnable job) {
		// The outer sink is saved and restored in finally, so nested collecting() calls work and a
		// throwing job leaves no list installed. Problems from an inner call go only to the inner
		// list, not the outer one.
		var before = COLLECT.get();
		var list = new ArrayList<String>();
		COLLECT.set(list);
		try {
			job.run();
		} finally {
			COLLECT.set(before);
		}
		return list;
	}

	/** Every field's default, the builder's own defaults. */
	static final InstrumentSpec DEFAULTS = InstrumentSpec.builder(Waveform.SINE).build();

	private static final InstrumentSpec D = DEFAULTS;

	// Lowercase names: "sine", not "SINE".
	private static final Codec<Waveform> WAVE = lowerCase(Waveform.class);
	private static final Codec<FilterMode> FILTER_MODE = lowerCase(FilterMode.class);

	// The blocks: no field required. A field that will not read (wrong type, unknown value)
	// is left out and used as the default, loudly; one bad field never takes the block with it.
	private record Osc(Waveform wave, double pulseWidth) {
	}

	private record Osc2(Waveform wave, int semitones, double cents, double mix) {
	}

	private record Envelope(double attack, double decay, double sustain, double release) {
	}

	private record Filter(FilterMode mode, double cutoff, double resonance, double keyTrack, double envOctaves, double envDecay) {
	}

	private record PitchEnvelope(double semitones, double decay) {
	}

	/**
	 * Every block is wrapped in noStrays, so unknown keys inside it are reported before its fields
	 * are read.
	 */
	private static final Codec<Osc> OSC = noStrays(RecordCodecBuilder.mapCodec(i -> i.group(
					field("wave", WAVE, D.wave()).forGetter(Osc::wave),
					field("pulse_width", Codec.DOUBLE, D.pulseWidth()).forGetter(Osc::pulseWidth))
			.apply(i, Osc::new)),
			" in \"oscillator\"");
	private static final Codec<Osc2> OSC2 = noStrays(RecordCodecBuilder.mapCodec(i -> i.group(
					field("wave", WAVE, D.wave2()).forGetter(Osc2::wave),
					field("semitones", Codec.INT, D.osc2Semitones()).forGetter(Osc2::semitones),
					field("cents", Codec.DOUBLE, D.osc2Cents()).forGetter(Osc2::cents),
					field("mix", Codec.DOUBLE, D.osc2Mix()).forGetter(Osc2::mix))
			.apply(i, Osc2::new)),
			" in \"oscillator2\"");
	private static final Codec<Envelope> ENVELOPE = noStrays(RecordCodecBuilder.mapCodec(i -> i.group(
					field("attack", Codec.DOUBLE, D.attack()).forGetter(Envelope::attack),
					field("decay", Codec.DOUBLE, D.decay()).forGetter(Envelope::decay),
					field("sustain", Codec.DOUBLE, D.sustain()).forGetter(Envelope::sustain),
					field("release", Codec.DOUBLE, D.release()).forGetter(Envelope::release))
			.apply(i, Envelope::new)),
			" in \"envelope\"");
	private static final Codec<Filter> FILTER = noStrays(RecordCodecBuilder.mapCodec(i -> i.group(
					field("mode", FILTER_MODE, D.filter()).forGetter(Filter::mode),
					field("cutoff", Codec.DOUBLE, D.cutoff()).forGetter(Filter::cutoff),
					field("resonance", Codec.DOUBLE, D.resonance()).forGetter(Filter::resonance),
					field("key_track", Codec.DOUBLE, D.keyTrack()).forGetter(Filter::keyTrack),
					field("envelope_octaves", Codec.DOUBLE, D.filterEnvOctaves()).forGetter(Filter::envOctaves),
					field("envelope_decay", Codec.DOUBLE, D.filterDecay()).forGetter(Filter::envDecay))
			.apply(i, Filter::new)),
			" in \"filter\"");
	private static final Codec<PitchEnvelope> PITCH_ENVELOPE = noStrays(RecordCodecBuilder.mapCodec(i -> i.group(
					field("semitones", Codec.DOUBLE, D.pitchEnvSemitones()).forGetter(PitchEnvelope::semitones),
					field("decay", Codec.DOUBLE, D.pitchEnvDecay()).forGetter(PitchEnvelope::decay))
			.apply(i, PitchEnvelope::new)),
			" in \"pitch_envelope\"");

	// Every block that will not read is left out and its defaults are used; the warning names it.
	/**
	 * The instrument fields, without the {@code kind} key. Same lenient behavior as the
	 * blocks: a block that will not read is dropped and defaulted, loudly.
	 */
	static final MapCodec<InstrumentSpec> SOUND = RecordCodecBuilder.mapCodec(i -> i.group(
					field("oscillator", OSC, new Osc(D.wave(), D.pulseWidth())).forGetter(s -> new Osc(s.wave(), s.pulseWidth())),
					field("oscillator2", OSC2, new Osc2(D.wave2(), D.osc2Semitones(), D.osc2Cents(), D.osc2Mix()))
							.forGetter(s -> new Osc2(s.wave2(), s.osc2Semitones(), s.osc2Cents(), s.osc2Mix())),
					field("envelope", ENVELOPE, new Envelope(D.attack(), D.decay(), D.sustain(), D.release()))
							.forGetter(s -> new Envelope(s.attack(), s.decay(), s.sustain(), s.release())),
					field("filter", FILTER, new Filter(D.filter(), D.cutoff(), D.resonance(), D.keyTrack(),
							D.filterEnvOctaves(), D.filterDecay()))
							.forGetter(s -> new Filter(s.filter(), s.cutoff(), s.resonance(), s.keyTrack(),
									s.filterEnvOctaves(), s.filterDecay())),
					field("pitch_envelope", PITCH_ENVELOPE, new PitchEnvelope(D.pitchEnvSemitones(), D.pitchEnvDecay()))
							.forGetter(s -> new PitchEnvelope(s.pitchEnvSemitones(), s.pitchEnvDecay())),
					field("gain", Codec.DOUBLE, D.gain()).forGetter(InstrumentSpec::gain),
					field("octave", Codec.INT, D.octave()).forGetter(InstrumentSpec::octave))
			.apply(i, (osc, osc2, env, filter, pitchEnv, gain, octave) -> new InstrumentSpec(
					osc.wave(), osc.pulseWidth(), osc2.wave(), osc2.semitones(), osc2.cents(), osc2.mix(),
					env.attack(), env.decay(), env.sustain(), env.release(),
					filter.mode(), filter.cutoff(), filter.resonance(), filter.keyTrack(),
					filter.envOctaves(), filter.envDecay(), pitchEnv.semitones(), pitchEnv.decay(),
					gain, octave)));

	/**
	 * SOUND is merged flat beside pitch and choke_group, so a drum voice's known keys are those
	 * two plus every SOUND key. A missing pitch is 60 and a missing choke_group is 0.
	 */
	private static final Codec<KitSpec.DrumVoice> DRUM = noStrays(RecordCodecBuilder.mapCodec(i -> i.group(
					field("pitch", Codec.DOUBLE, 60d).forGetter(KitSpec.DrumVoice::pitch),
					field("choke_group", Codec.INT, 0).forGetter(KitSpec.DrumVoice::chokeGroup),
					SOUND.forGetter(KitSpec.DrumVoice::sound))
			.apply(i, (pitch, choke, sound) -> new KitSpec.DrumVoice(sound, pitch, choke))),
			" in a kit slot");

	/** The kit slots, by lowercase {@link DrumSlot} name, each lenient on its own: a missing
	 * slot stays the built-in drum sound with a warning, a wrong one is that slot's alone. */
	static final Codec<KitSpec> VOICES = new Codec<>() {
		@Override
		public <T> DataResult<Pair<KitSpec, T>> decode(DynamicOps<T> ops, T input) {
			var map = ops.getMap(input);
			if (map.result().isEmpty()) {
				return DataResult.error(() -> "not an object of kit slots");
			}
			var m = map.result().get();
			// This starts from a copy of the preset kit and replaces by slot.ordinal().
			// Presets.KIT must therefore hold one voice per DrumSlot, in declaration order.
			List<KitSpec.DrumVoice> voices = new ArrayList<>(Presets.KIT.voices());
			var slots = new HashSet<String>();
			// Every slot name is added to the known set, including missing ones, so a missing slot
			// is never also reported as a stray.
			for (var slot : DrumSlot.values()) {
				slots.add(name(slot));
				var value = m.get(name(slot));
				if (value == null) {
					report("kit slot \"" + name(slot) + "\" is missing; it plays the built-in drum");
					continue;
				}
				// The fields inside a voice default rather than fail, so a failure here comes from
				// the value not being an object.
				var v = DRUM.parse(ops, value);
				if (v.result().isPresent()) {
					voices.set(slot.ordinal(), v.result().get());
				} else {
					report("kit slot \"" + name(slot) + "\" isn't an object; it plays the built-in drum");
				}
			}
			reportStrays(ops, m, slots, " in \"voices\"");
			// Once the input is an object, the kit always decodes. Bad slots keep their preset
			// voices.
			return DataResult.success(Pair.of(new KitSpec(voices), input));
		}

		@Override
		public <T> DataResult<T> encode(KitSpec kit, DynamicOps<T> ops, T prefix) {
			Map<T, T> out = new LinkedHashMap<>();
			for (var slot : DrumSlot.values()) {
				// Encoding stops at the first slot that cannot be written, so no partial kit is
				// returned.
				var v = DRUM.encodeStart(ops, kit.voice(slot));
				if (v.result().isEmpty()) {
					return DataResult.error(() -> "can't encode " + name(slot));
				}
				out.put(ops.createString(name(slot)), v.result().get());
			}
			return ops.mergeToMap(prefix, out);
		}
	};

	/** The {@code kind: drum} fields as a map of their own, for the field() machinery. */
	private static final MapCodec<KitSpec> KIT = field("voices", VOICES, Presets.KIT);

	/**
	 * One data file: the flat object with a {@code kind} of {@code pitch}, {@code drum} or
	 * {@code none}. This one says which is which, reports the pieces that do not belong
	 * (an oscillator in a drum kit is reported, not used), and hands back
	 * {@link InstrumentDefinition#UNUSABLE} when the file cannot be used at all.
	 * {@code encode} writes the canonical form.
	 */
	public static final Codec<InstrumentDefinition> CODEC = new Codec<>() {
		@Override
		public <T> DataResult<Pair<InstrumentDefinition, T>> decode(DynamicOps<T> ops, T input) {
			var map = ops.getMap(input);
			if (map.result().isEmpty()) {
				return unusable("the entry isn't an object", input);
			}
			var m = map.result().get();
			var kindValue = m.get("kind");
			// A kind that is not a string reads as null and is reported the same way as a missing
			// one.
			String kind = kindValue == null ? null : ops.getStringValue(kindValue).result().orElse(null);
			if ("pitch".equals(kind)) {
				// "kind" is not a SOUND key but is allowed at the top level. Strays are checked
				// against the flat top-level object, hence the empty location suffix.
				reportStrays(ops, m, withKind(keys(SOUND, ops)), "");
				return SOUND.decode(ops, m).map(s -> Pair.of(InstrumentDefinition.pitch(s), input));
			}
			if ("drum".equals(kind)) {
				reportStrays(ops, m, withKind(keys(KIT, ops)), "");
				return KIT.decode(ops, m).map(k -> Pair.of(InstrumentDefinition.drum(k), input));
			}
			if ("none".equals(kind)) {
				// "none" is deliberate, so nothing is reported and strays are not checked.
				return DataResult.success(Pair.of(InstrumentDefinition.UNUSABLE, input));
			}
			// pitch, drum or none: anything else and the file cannot be used at all
			return unusable(kind == null ? "\"kind\" is missing (pitch or drum)"
					: "\"kind\" \"" + kind + "\" is neither pitch nor drum", input);
		}

		@Override
		public <T> DataResult<T> encode(InstrumentDefinition d, DynamicOps<T> ops, T prefix) {
			RecordBuilder<T> b = ops.mapBuilder();
			// The instrument is checked before the kit. UNUSABLE writes kind "none", which decodes
			// back to UNUSABLE.
			if (d.instrument() != null) {
				b.add("kind", ops.createString("pitch"));
				SOUND.encode(d.instrument(), ops, b);
			} else if (d.kit() != null) {
				b.add("kind", ops.createString("drum"));
				KIT.encode(d.kit(), ops, b);
			} else {
				b.add("kind", ops.createString("none"));
			}
			return b.build(prefix);
		}
	};

	/** A field that reads leniently: missing or unreadable, the explicit default is used (and
	 * unreadable is reported). Encoding is ordinary. */
	static <A> MapCodec<A> field(String name, Codec<A> codec, A fallback) {
		return new MapCodec<>() {
			@Override
			public <T> Stream<T> keys(DynamicOps<T> ops) {
				// This single key is what keys() and the stray checks count as known.
				return Stream.of(ops.createString(name));
			}

			@Override
			public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
				var value = input.get(name);
				// A missing field is silent and only an unreadable one is reported. Both cases
				// succeed, so a lenient field never fails its record.
				if (value == null) {
					return DataResult.success(fallback);
				}
				var r = codec.parse(ops, value);
				if (r.result().isPresent()) {
					return DataResult.success(r.result().get());
				}
				report("\"" + name + "\": " + r.error().map(e -> e.message()).orElse("unreadable") + "; using the default");
				return DataResult.success(fallback);
			}

			@Override
			public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
				// The encode result, error or not, is passed on to the builder.
				return prefix.add(name, codec.encodeStart(ops, input));
			}

			@Override
			public String toString() {
				return "InstrumentCodec.field[" + name + "]";
			}
		};
	}

	/** An enum codec by lowercase constant name; an unknown name lists the valid ones. */
	static <E extends Enum<E>> Codec<E> lowerCase(Class<E> type) {
		// The valid names are joined once, when the codec is built, for the error message.
		E[] values = type.getEnumConstants();
		String names = Arrays.stream(values).map(InstrumentCodec::name)
				.collect(Collectors.joining(", "));
		return Codec.STRING.comapFlatMap(
				s -> {
					for (E e : values) {
						// Matching is exact and case-sensitive, so "SINE" is rejected. Encoding
						// writes the same lowercase names, so output reads back.
						if (name(e).equals(s)) {
							return DataResult.success(e);
						}
					}
					return DataResult.error(() -> "\"" + s + "\" is none of " + names);
				},
				InstrumentCodec::name);
	}

	static String name(Enum<?> e) {
		// Locale.ROOT keeps the lowercasing the same under locales with special casing rules, such
		// as Turkish 'I'.
		return e.name().toLowerCase(Locale.ROOT);
	}

	static <T> Set<String> keys(MapCodec<?> codec, DynamicOps<T> ops) {
		return codec.keys(ops)
				.map(k -> ops.getStringValue(k).result().orElse(""))
				.collect(Collectors.toSet());
	}

	/** Report every field key the block does not know. Keys with a namespace (containing
	 * {@code ':'}) are left alone. */
	static <T> void reportStrays(DynamicOps<T> ops, MapLike<T> input, Set<String> known, String where) {
		input.entries().forEach(e -> {
			// A key that is not a string shows as "?". It has no ':', so it is always reported.
			String key = ops.getStringValue(e.getFirst()).result().orElse("?");
			if (!known.contains(key) && key.indexOf(':') < 0) {
				report("\"" + key + "\"" + where + " is no field; left out");
			}
		});
	}

	/** A block that reports every key the block does not know, then reads as usual. */
	static <A> Codec<A> noStrays(MapCodec<A> inner, String where) {
		return new MapCodec<A>() {
			@Override
			public <T> Stream<T> keys(DynamicOps<T> ops) {
				return inner.keys(ops);
			}

			@Override
			public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
				// Strays are only reported and never stop the decode.
				reportStrays(ops, input, InstrumentCodec.keys(inner, ops), where);
				return inner.decode(ops, input);
			}

			@Override
			public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
				return inner.encode(input, ops, prefix);
			}
		}.codec();
	}

	private static Set<String> withKind(Set<String> keys) {
		// This copies into a HashSet, since the set from Collectors.toSet() is not guaranteed to
		// be mutable.
		var out = new HashSet<>(keys);
		out.add("kind");
		return out;
	}

	private static <T> DataResult<Pair<InstrumentDefinition, T>> unusable(String why, T input) {
		// This returns success, not an error, so the entry still loads as UNUSABLE, and table()
		// skips it.
		report(why + "; the entry is left out and its id plays the built-in sound");
		return DataResult.success(Pair.of(InstrumentDefinition.UNUSABLE, input));
	}
}
