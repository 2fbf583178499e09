package de.pelderix.groovy.logic.synth;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Resolver over custom instrument and kit definitions plus the built-in presets. Lookups check
 * the custom map first and fall back to the built-in preset of the same id; a definition with
 * the id of a stock preset therefore overrides it. Pure logic.
 */
public final class InstrumentTable implements InstrumentLookup {
    private final Map<String, InstrumentSpec> instruments;
    private final Map<String, KitSpec> kits;

    private InstrumentTable(Map<String, InstrumentSpec> instruments, Map<String, KitSpec> kits) {
        // Views over maps that build() copied, so later builder calls cannot change a built table.
        this.instruments = Collections.unmodifiableMap(instruments);
        this.kits = Collections.unmodifiableMap(kits);
    }

    /** Custom definition for the id, else the built-in preset lookup. */
    @Override
    public InstrumentSpec instrument(String id) {
        InstrumentSpec spec = instruments.get(id);
        return spec != null ? spec : Presets.builtInInstrument(id);
    }

    /** Custom definition for the id, else the built-in kit lookup. */
    @Override
    public KitSpec kit(String id) {
        KitSpec kit = kits.get(id);
        return kit != null ? kit : Presets.builtInKit(id);
    }

    /** Custom instrument ids in definition order. */
    public List<String> instrumentIds() {
        // Snapshot copy, in LinkedHashMap insertion order.
        return List.copyOf(instruments.keySet());
    }

    /** Custom kit ids in definition order. */
    public List<String> kitIds() {
        return List.copyOf(kits.keySet());
    }

    /** Empty builder; {@code warn} receives one message per validation problem of a definition. */
    public static Builder builder(Consumer<String> warn) {
        return new Builder(warn);
    }

    public static final class Builder {
        private final Consumer<String> warn;
        private final Map<String, InstrumentSpec> instruments = new LinkedHashMap<>();
        private final Map<String, KitSpec> kits = new LinkedHashMap<>();

        private Builder(Consumer<String> warn) {
            this.warn = warn;
        }

        /** Validates, clamps and stores the definition; per-field warnings go to {@code warn}. */
        public Builder instrument(String id, InstrumentSpec spec) {
            // Warnings describe the input spec, while the clamped copy is stored. A null spec
            // throws here.
            report(id, spec.validate());
            // Re-adding an id replaces the spec but keeps its original position in the order.
            instruments.put(id, spec.clamped());
            return this;
        }

        /** Validates, clamps and stores the kit definition; per-field warnings go to {@code warn}. */
        public Builder kit(String id, KitSpec kit) {
            report(id, kit.validate());
            kits.put(id, kit.clamped());
            return this;
        }

        private void report(String id, List<String> problems) {
            // Example message: "bass: cutoff: 10.0 is outside 20.0 to 20000.0; clamped".
            for (String p : problems) warn.accept(id + ": " + p + "; clamped");
        }

        public InstrumentTable build() {
            return new InstrumentTable(
                    new LinkedHashMap<>(instruments), new LinkedHashMap<>(kits));
        }
    }
}
