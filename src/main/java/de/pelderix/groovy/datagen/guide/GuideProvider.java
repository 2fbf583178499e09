/*
 * Data generator that checks the guidebook from Guide.get() and writes it out as Patchouli JSON.
 * run first throws IllegalStateException for items with no entry, for broken page rules and for
 * translations missing guidebook keys, all before any file is queued. It then writes book.json,
 * the guide's shapeless recipe, one file per category and one file per entry through
 * DataProvider.saveStable, and returns a future that completes once every write is done. Text
 * fields hold translation keys from Guide.key and Guide.entryKey, not English text. A set shared
 * across all entries gives each item's recipe mapping to only one entry.
 */
package de.pelderix.groovy.datagen.guide;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.pelderix.groovy.registry.ModRegistry;
import de.pelderix.groovy.song.SongRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;

/** Writes the Patchouli guidebook: book.json, its recipe, the category files and one file per entry.
 *
 *  <p>Fails the build when:
 *  <ul>
 *  <li>an item has no entry ({@link Guide#uncovered()}),</li>
 *  <li>the book breaks its page rules,</li>
 *  <li>a shipped translation lacks guidebook keys,</li>
 *  <li>a crafting page names a recipe that does not exist.</li>
 *  </ul> */
public final class GuideProvider implements DataProvider {
    /**
     * Supplies the generated output folder. Every file path below is resolved from it.
     */
    private final PackOutput output;
    /**
     * Root of the resources already on disk. Recipe files and language files are looked up here as
     * well as in the output folder.
     */
    private final Path existing;

    public GuideProvider(PackOutput output, Path existing) {
        this.output = output;
        this.existing = existing;
    }

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        // All three checks below run before anything is written, so a failing book leaves no
        // partial output from this provider.
        var book = Guide.get();

        List<String> uncovered = book.uncovered();
        if (!uncovered.isEmpty()) {
            throw new IllegalStateException("The guidebook has no entry for " + uncovered);
        }
        List<String> problems = book.problems();
        if (!problems.isEmpty()) {
            throw new IllegalStateException(
                    "The guidebook breaks its page rules:\n  " + String.join("\n  ", problems));
        }
        // translations() skips en_us, so only other languages are compared against the book's
        // keys.
        Map<String, List<String>> untranslated = book.missingTranslations(translations());
        if (!untranslated.isEmpty()) {
            throw new IllegalStateException(
                    "A shipped translation lacks guidebook keys: " + untranslated);
        }

        final Path root = output.getOutputFolder();
        // One namespace for the data paths, the asset paths and the category prefix of each entry.
        final String ns = "groovy";
        final List<CompletableFuture<?>> writes = new ArrayList<>();

        JsonObject json = new JsonObject();
        json.addProperty("name", Guide.key("name"));
        json.addProperty("landing_text", Guide.key("landing"));
        json.addProperty("i18n", true);
        json.addProperty("use_resource_pack", true);
        json.addProperty("version", 1);
        json.addProperty("show_progress", false);
        json.addProperty("book_texture", "patchouli:textures/gui/book_brown.png");
        json.addProperty("model", "patchouli:book_brown");
        json.addProperty("creative_tab", ModRegistry.TAB.getId().toString());
        // name and landing_text hold translation keys. With i18n set to true, the book resolves
        // them through the language files.
        writes.add(DataProvider.saveStable(cache, json, root.resolve("data/" + ns + "/patchouli_books/guide/book.json")));

        // The recipe is written under data/groovy/recipe/guide.json beside the mod's other
        // recipes.
        writes.add(DataProvider.saveStable(cache, recipe(), root.resolve("data/" + ns + "/recipe/guide.json")));

        // Category and entry files go only under the en_us folder. The text itself comes from the
        // translation keys.
        Path assets = root.resolve("assets/" + ns + "/patchouli_books/guide/en_us");
        for (Guide.Category c : book.categories().values()) {
            JsonObject cat = new JsonObject();
            cat.addProperty("name", Guide.key("category", c.id()));
            cat.addProperty("description", Guide.key("category", c.id(), "description"));
            cat.addProperty("icon", c.icon());
            cat.addProperty("sortnum", c.sortnum());
            writes.add(DataProvider.saveStable(cache, cat, assets.resolve("categories/" + c.id() + ".json")));
        }

        // Each item maps to the first entry that shows it.
        Set<String> mapped = new HashSet<>();

        // Entries are handled in the order book.entries() returns. That order decides which entry
        // claims a shared item in mapped.
        for (Guide.Entry e : book.entries()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", Guide.entryKey(e));
            entry.addProperty("category", ns + ":" + e.category());
            entry.addProperty("icon", e.icon());
            entry.addProperty("sortnum", e.sortnum());

            JsonArray pages = new JsonArray();
            JsonObject mappings = new JsonObject();
            // The loop index i is the page number. It is used both as the mapping target and
            // inside each page's translation keys.
            for (int i = 0; i < e.pages().size(); i++) {
                Guide.Page p = e.pages().get(i);
                JsonObject page = new JsonObject();
                page.addProperty("type", "patchouli:" + p.type());
                switch (p.type()) {
                    case "spotlight" -> {
                        page.addProperty("item", p.ref());
                        for (String item : p.items())
                            if (mapped.add(item)) mappings.addProperty(item, i);
                    }
                    case "crafting" -> {
                        // The namespace is dropped and only the path is kept: "groovy:desk_lamp"
                        // becomes "desk_lamp". A ref without a colon gives indexOf −1, +1 = 0, so
                        // the whole string is kept.
                        String path = p.ref().substring(p.ref().indexOf(':') + 1);
                        String file = "data/" + ns + "/recipe/" + path + ".json";
                        // A recipe counts as present in either the output folder or the existing
                        // resources. It is always looked for under the groovy namespace, whatever
                        // namespace the ref names.
                        if (!Files.exists(root.resolve(file)) && !Files.exists(existing.resolve(file)))
                            throw new IllegalStateException("Guidebook entry " + e.path()
                                    + " shows a missing recipe " + p.ref());
                        page.addProperty("recipe", p.ref());
                    }
                    default -> {}
                }
                // A page's title and text get separate keys, so a page may have either one, both
                // or neither.
                if (p.title() != null) page.addProperty("title", Guide.entryKey(e, String.valueOf(i), "title"));
                if (p.text() != null) page.addProperty("text", Guide.entryKey(e, String.valueOf(i)));
                pages.add(page);
            }
            // Items the entry covers without showing them on a spotlight map to page 0. This runs
            // after the pages, so spotlight pages claim their items first.
            for (String item : e.covers())
                if (mapped.add(item)) mappings.addProperty(item, 0);
            entry.add("pages", pages);
            // Entries whose items were all claimed earlier get no extra_recipe_mappings field at
            // all.
            if (!mappings.isEmpty()) entry.add("extra_recipe_mappings", mappings);

            writes.add(DataProvider.saveStable(cache, entry, assets.resolve("entries/" + e.category() + "/" + e.id() + ".json")));
        }
        // Every saveStable future is collected here, so the data run waits for all the files.
        return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
    }

    /** The recipe for the guide book, a book and a blank tape; loaded only when Patchouli is. */
    static JsonObject recipe() {
        // The neoforge:mod_loaded condition keeps the recipe from loading unless Patchouli is
        // present.
        JsonObject condition = new JsonObject();
        condition.addProperty("type", "neoforge:mod_loaded");
        condition.addProperty("modid", "patchouli");
        JsonArray conditions = new JsonArray();
        conditions.add(condition);

        JsonArray ingredients = new JsonArray();
        // A shapeless recipe of one vanilla book and one blank tape, in no fixed order.
        for (String item : List.of("minecraft:book", SongRegistry.BLANK_TAPE.getId().toString())) {
            JsonObject ingredient = new JsonObject();
            ingredient.addProperty("item", item);
            ingredients.add(ingredient);
        }

        JsonObject components = new JsonObject();
        // The patchouli:book component names which book the generic Patchouli guide_book item
        // opens.
        components.addProperty("patchouli:book", Guide.BOOK.toString());

        JsonObject result = new JsonObject();
        result.addProperty("id", "patchouli:guide_book");
        result.addProperty("count", 1);
        result.add("components", components);

        JsonObject recipe = new JsonObject();
        recipe.add("neoforge:conditions", conditions);
        recipe.addProperty("type", "minecraft:crafting_shapeless");
        recipe.addProperty("category", "misc");
        recipe.add("ingredients", ingredients);
        recipe.add("result", result);
        return recipe;
    }

    /** The keys of each shipped translation other than English, by language. */
    private Map<String, Set<String>> translations() {
        // A TreeMap keeps the languages sorted, so error messages list them in a stable order.
        Map<String, Set<String>> out = new TreeMap<>();
        Path dir = existing.resolve("assets/groovy/lang");
        // With no lang folder, the map stays empty and the translation check in run passes.
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> files = Files.list(dir)) {
            // Files are sorted by path, so the order of reading does not depend on the file
            // system.
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                String lang = file.getFileName().toString().replace(".json", "");
                // English is skipped; its strings come from this book's own text.
                if (lang.equals("en_us")) continue;
                // Only the top-level key names are kept. The values are never compared.
                out.put(lang, JsonParser.parseString(Files.readString(file)).getAsJsonObject().keySet());
            }
        } catch (IOException e) {
            throw new IllegalStateException("can't read the translations in " + dir, e);
        }
        return out;
    }

    @Override
    public String getName() {
        // The name the data generator reports for this provider.
        return "Guidebook";
    }
}
