// Stand-in for NeoForge's ModConfigSpec, which is not served here: a spec tree of ValueSpec leaves over
// night-config, and values read from a loaded config, with defaults and ranges.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final Config spec;
    private final List<ConfigValue<?>> values;
    private Config config;

    private ModConfigSpec(Config spec, List<ConfigValue<?>> values) {
        this.spec = spec;
        this.values = values;
    }

    public UnmodifiableConfig getSpec() {
        return spec;
    }

    public boolean isLoaded() {
        return config != null;
    }

    /** Takes a loaded file's values; a missing, mistyped or out-of-range one is set to its default. */
    public void acceptConfig(Config loaded) {
        for (ConfigValue<?> value : values) {
            ValueSpec valueSpec = spec.get(value.path);
            loaded.set(value.path, valueSpec.correct(loaded.get(value.path)));
        }
        config = loaded;
    }

    public static class Builder {
        private final Config spec = Config.inMemoryUniversal();
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public Builder comment(String... comment) {
            // Drops the comment; NeoForge attaches it to the next value and writes it into the
            // file.
            return this;
        }

        public Builder translation(String translationKey) {
            // Ignored; NeoForge uses the key to label the next value on the config screen.
            return this;
        }

        public Builder push(String path) {
            currentPath.add(path);
            return this;
        }

        public Builder pop() {
            currentPath.removeLast();
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path(path), defaultValue), null, null);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path(path), defaultValue), min, max);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(path), defaultValue), min, max);
        }

        public ModConfigSpec build() {
            ModConfigSpec built = new ModConfigSpec(spec, values);
            values.forEach(v -> v.spec = built);
            return built;
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            return path;
        }

        private <V extends ConfigValue<?>> V add(V value, Number min, Number max) {
            ConfigValue<?> v = value;
            spec.set(v.path, new ValueSpec(v.defaultValue, min, max));
            values.add(value);
            return value;
        }
    }

    public static class ValueSpec {
        private final Object defaultValue;
        private final Number min;
        private final Number max;

        ValueSpec(Object defaultValue, Number min, Number max) {
            this.defaultValue = defaultValue;
            this.min = min;
            this.max = max;
        }

        public Object getDefault() {
            return defaultValue;
        }

        Object correct(Object value) {
            if (defaultValue instanceof Boolean) {
                return value instanceof Boolean ? value : defaultValue;
            }
            boolean whole = value instanceof Integer || value instanceof Long;
            if (value instanceof Number n && (whole || defaultValue instanceof Double)
                    && n.doubleValue() >= min.doubleValue() && n.doubleValue() <= max.doubleValue()) {
                return defaultValue instanceof Integer ? (Object) n.intValue() : (Object) n.doubleValue();
            }
            return defaultValue;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        @Override
        public T get() {
            return loaded().get(path);
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            loaded().set(path, value);
        }

        private Config loaded() {
            if (spec == null || spec.config == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            }
            return spec.config;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue) {
            super(path, defaultValue);
        }
    }
}
