package de.pelderix.groovy.logic.synth;

/** Resolves instrument and kit ids to specs. */
public interface InstrumentLookup {
    /** Resolves an instrument id. */
    InstrumentSpec instrument(String id);

    /** Resolves a kit id. */
    KitSpec kit(String id);

    /** Built-in presets only. */
    InstrumentLookup BUILT_IN = new InstrumentLookup() {
        // A stateless shared instance. InstrumentTable checks its own definitions ahead of these
        // same preset lookups.
        @Override
        public InstrumentSpec instrument(String id) {
            return Presets.builtInInstrument(id);
        }

        @Override
        public KitSpec kit(String id) {
            return Presets.builtInKit(id);
        }
    };
}
