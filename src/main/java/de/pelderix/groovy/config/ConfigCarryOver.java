package de.pelderix.groovy.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import de.pelderix.groovy.Groovy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * A changed setting survives a renamed config file: the old file's changed entries are carried
 * into the new file, which the loader then reads. The old one stays beside it, and an old key
 * the spec no longer holds is dropped on the way.
 */
public final class ConfigCarryOver {
    private ConfigCarryOver() {
    }

    /** Carries the changed entries of {@code from} into {@code to}; never overwrites an existing file. */
    public static void run(Path configDir, String from, String to, ModConfigSpec spec) {
        try {
            // Both names are resolved in the same config directory.
            int moved = carryOver(configDir.resolve(from), configDir.resolve(to), spec);
            if (moved > 0) {
                Groovy.LOGGER.info("Config: carried {} settings over from {} to {} "
                        + "(docs/CONFIG.md)", moved, from, to);
            }
        } catch (Exception e) {
            // Any failure, in parsing or in writing, only logs. The old file stays as it was.
            Groovy.LOGGER.warn("Config: could not carry the settings over from {} to {}; set "
                    + "them again in {}", from, to, to, e);
        }
    }

    /** The carrying itself; returns how many values moved. */
    static int carryOver(Path fromFile, Path toFile, ModConfigSpec spec) {
        // A missing old file or an existing new file means nothing happens. That makes repeat runs
        // a no-op and keeps an existing file from being replaced.
        if (!Files.isRegularFile(fromFile) || Files.exists(toFile)) {
            return 0;
        }
        CommentedConfig old = TomlFormat.instance().createParser()
                .parse(fromFile, FileNotFoundAction.THROW_ERROR);
        Map<List<String>, Object> moved = changedValues(old, spec);
        // With only defaults in the old file, no new file is written.
        if (moved.isEmpty()) {
            return 0;
        }
        // The new file holds only the changed values, without comments.
        CommentedConfig fresh = TomlFormat.newConfig();
        // Each key path sets a nested value, creating its sections as needed, e.g. ["broadcasts",
        // "maxRadios"].
        moved.forEach(((Config) fresh)::set);
        TomlFormat.instance().createWriter().write(fresh, toFile, WritingMode.REPLACE);
        return moved.size();
    }

    /**
     * The values the file holds and the spec still holds, skipping the ones left at their
     * default: a toml key the spec no longer reads is dropped here.
     */
    static Map<List<String>, Object> changedValues(UnmodifiableConfig old, ModConfigSpec spec) {
        Map<List<String>, Object> out = new LinkedHashMap<>();
        for (List<String> path : valuePaths(spec.getSpec(), new ArrayList<>())) {
            Object value = old.get(path);
            ModConfigSpec.ValueSpec valueSpec = spec.getSpec().get(path);
            // null means the key is absent from the old file. A section where the spec expects a
            // value is skipped as well.
            if (value != null && !(value instanceof UnmodifiableConfig)
                    && !isDefault(value, valueSpec.getDefault())) {
                out.put(path, value);
            }
        }
        return out;
    }

    private static boolean isDefault(Object value, Object def) {
        // TOML holds an enum as its name, so the default's name is compared with the text in the
        // file.
        if (def instanceof Enum<?> e) {
            return e.name().equals(String.valueOf(value));
        }
        // Numbers compare by double value, so an Integer 4 read from a file equals a Long 4 or a
        // 4.0 default.
        if (def instanceof Number d && value instanceof Number v) {
            return d.doubleValue() == v.doubleValue();
        }
        return Objects.equals(value, def);
    }

    /** Every leaf value of the spec, as its path of keys. */
    static List<List<String>> valuePaths(UnmodifiableConfig spec, List<String> parent) {
        List<List<String>> out = new ArrayList<>();
        for (UnmodifiableConfig.Entry entry : spec.entrySet()) {
            // A fresh copy per entry keeps sibling paths from sharing one list.
            List<String> path = new ArrayList<>(parent);
            path.add(entry.getKey());
            // Sections recurse, so only leaves come out, each with its full key path.
            if (entry.getValue() instanceof UnmodifiableConfig section) {
                out.addAll(valuePaths(section, path));
            } else {
                out.add(path);
            }
        }
        return out;
    }
}
