package de.pelderix.groovy.instrument;

import de.pelderix.groovy.logic.synth.InstrumentSpec;
import de.pelderix.groovy.logic.synth.KitSpec;

/**
 * An instrument as a data file. At most one of the two is set: {@link #instrument}
 * for a pitched sound, {@link #kit} for a drum kit. {@link #UNUSABLE} has neither: the
 * entry is left out of the instrument table and its id plays the built-in sound.
 */
public record InstrumentDefinition(InstrumentSpec instrument, KitSpec kit) {
	/** Neither a sound nor a kit; left out of the table, so its id plays the built-in sound. */
	public static final InstrumentDefinition UNUSABLE = new InstrumentDefinition(null, null);

	/**
	 * Each factory sets exactly one side, so a decoded definition never has both a sound and a
	 * kit.
	 */
	public static InstrumentDefinition pitch(InstrumentSpec spec) {
		return new InstrumentDefinition(spec, null);
	}

	public static InstrumentDefinition drum(KitSpec kit) {
		return new InstrumentDefinition(null, kit);
	}
}
