/*
 * Game tests that check the mod's language files against what the running game actually registers
 * and builds. english reads en_us.json from the classpath and is shared with other test classes.
 * Every test gathers absent keys into a list and asserts once at the end, so a failure names every
 * missing key together. Keys come from registered items, blocks, entities and effects, from tags
 * that are turned into key form, from the display text of loaded advancements and from the
 * guidebook's English map. A last test lists the other language files in the mod file and reports
 * keys that English does not have.
 */
package de.pelderix.groovy.gametest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.datagen.guide.Guide;
import de.pelderix.groovy.registry.ModRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.tags.TagKey;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The English behind every item, block, entity, effect, tag, advancement and guide
 * entry, read from the classpath; and no translation holds keys English lacks.
 */
@GameTestHolder("groovy")
@PrefixGameTestTemplate(false)
public final class LangGameTests {
    private LangGameTests() {}

    /**
     * Fails the calling test if the file is absent; the message points to data generation, which
     * writes this file.
     */
    static JsonObject english(GameTestHelper h) {
        try (InputStream in = Groovy.class.getResourceAsStream("/assets/groovy/lang/en_us.json")) {
            h.assertTrue(in != null, "en_us.json is on the classpath (run ./gradlew runData)");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @GameTest(template = "empty_3x3")
    public static void everythingHasAnEnglishName(GameTestHelper h) {
        JsonObject lang = english(h);
        List<String> missing = new ArrayList<>();

        // Items and blocks come from the mod's own registers, while entities and effects are taken
        // from the global registries and filtered by namespace.
        ModRegistry.ITEMS.getEntries().forEach(i -> check(lang, i.get().getDescriptionId(), missing));
        ModRegistry.BLOCKS.getEntries().forEach(b -> check(lang, b.get().getDescriptionId(), missing));
        ours(BuiltInRegistries.ENTITY_TYPE).forEach(e -> check(lang, e.getDescriptionId(), missing));
        ours(BuiltInRegistries.MOB_EFFECT).forEach(e -> check(lang, e.getDescriptionId(), missing));
        // The creative tab's key is not taken from any registry, so it is checked by name.
        check(lang, "itemGroup.groovy", missing);

        h.assertTrue(missing.isEmpty(), "missing en_us keys: " + missing);
        h.succeed();
    }

    @GameTest(template = "empty_3x3")
    public static void everyBuiltKeyHasEnglish(GameTestHelper h) {
        JsonObject lang = english(h);
        List<String> missing = new ArrayList<>();

        tags(BuiltInRegistries.ITEM, "item").forEach(k -> check(lang, k, missing));
        tags(BuiltInRegistries.BLOCK, "block").forEach(k -> check(lang, k, missing));

        // The advancements' display texts, read from the loaded advancements themselves.
        int advancements = 0;
        // Advancements come from the running server, so the check covers the loaded JSON and not a
        // list in code.
        for (AdvancementHolder a : h.getLevel().getServer().getAdvancements().getAllAdvancements()) {
            if (!a.id().getNamespace().equals("groovy") || a.value().display().isEmpty()) continue;
            advancements++;
            DisplayInfo display = a.value().display().get();
            // A title built as literal text has no key to look up and is reported as a fault of
            // its own.
            key(display.getTitle()).ifPresentOrElse(k -> check(lang, k, missing),
                    () -> missing.add(a.id() + " title is not a translation key"));
            key(display.getDescription()).ifPresentOrElse(k -> check(lang, k, missing),
                    () -> missing.add(a.id() + " description is not a translation key"));
        }
        // Without this floor, an advancement set that failed to load would leave the loop empty
        // and pass.
        h.assertTrue(advancements >= 5, "the mod's advancements loaded: " + advancements);

        for (String uid : List.<String>of())
            check(lang, "config.jade.plugin_groovy." + uid, missing);

        // The guidebook's English must match the generated language file.
        Guide.get().english().forEach((key, text) -> {
            // The guidebook text must match exactly, not just exist, so generated and written
            // English cannot drift apart.
            if (!lang.has(key) || !lang.get(key).getAsString().equals(text))
                missing.add(key + " (guidebook, run ./gradlew runData)");
        });

        h.assertTrue(missing.isEmpty(), "missing en_us keys: " + missing);
        h.succeed();
    }

    /**
     * The non-English language files are read from the mod file and checked against
     * the English file: every key they hold must exist in English.
     */
    @GameTest(template = "empty_3x3")
    public static void translationsHoldNoStaleKeys(GameTestHelper h) {
        JsonObject lang = english(h);
        // Taken from the mod file rather than the classpath because listing the directory needs a
        // Path and not a stream.
        Path dir = ModList.get().getModFileById("groovy").getFile()
                .findResource("assets", "groovy", "lang");
        List<String> stale = new ArrayList<>();
        try (Stream<Path> files = Files.list(dir)) {
            // Every language file except English is parsed, and each key absent from English is
            // reported with its file name.
            for (Path file : files
                    .filter(f -> f.toString().endsWith(".json") && !f.getFileName().toString().equals("en_us.json"))
                    .toList())
                JsonParser.parseString(Files.readString(file)).getAsJsonObject().keySet().stream()
                        .filter(k -> !lang.has(k)).forEach(k -> stale.add(file.getFileName() + ": " + k));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        h.assertTrue(stale.isEmpty(), "keys English no longer has: " + stale);
        h.succeed();
    }

    private static void check(JsonObject lang, String key, List<String> missing) {
        // A key seen twice is added twice; the list is only used for the failure message.
        if (!lang.has(key)) missing.add(key);
    }

    private static <T> Stream<T> ours(Registry<T> registry) {
        // Filters on the registry key's namespace, so only entries registered under groovy are
        // checked.
        return registry.entrySet().stream()
                .filter(e -> e.getKey().location().getNamespace().equals("groovy"))
                .map(Map.Entry::getValue);
    }

    /** The translation keys of the mod's own tags in the given registry. */
    private static <T> Stream<String> tags(Registry<T> registry, String kind) {
        // Slashes become dots, so a block tag groovy:radios/all gives tag.block.groovy.radios.all.
        return registry.getTagNames().map(TagKey::location)
                .filter(id -> id.getNamespace().equals("groovy"))
                .map(id -> "tag." + kind + "." + id.getNamespace() + "."
                        + id.getPath().replace('/', '.'));
    }

    private static Optional<String> key(Component component) {
        // Empty for literal text, which the advancement check reports as not a translation key.
        return component.getContents() instanceof TranslatableContents t ? Optional.of(t.getKey()) : Optional.empty();
    }
}
