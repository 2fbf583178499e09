/*
 * These tests run the mod's data generation through GameHost with --data into a temporary folder
 * and read back the JSON written there. They check the guide book, English text, conditional
 * recipes, block states, models, loot, the global loot modifier, advancements and the instrument
 * files. The last test builds its own DataGenerator with a single block state provider. It shows
 * that a model missing from the resources fails the run.
 */
package de.pelderix.groovy.datagen;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.datagen.guide.Guide;
import de.pelderix.groovy.instrument.InstrumentCodec;
import de.pelderix.groovy.instrument.InstrumentRegistry;
import de.pelderix.groovy.registry.ModRegistry;
import host.GameHost;
import net.minecraft.data.DataGenerator;
import net.neoforged.neoforge.client.model.generators.BlockStateProvider;
import net.neoforged.neoforge.common.data.ExistingFileHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The data run (GameHost --data): what the mod's providers compose is written; a missing model fails it. */
class DataRunTest {

    @TempDir
    Path dir;

    /**
     * Throws if the file is absent or is not a JSON object, which fails the test.
     */
    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @Test
    void writesTheGuideAndTheEnglishText() throws Exception {
        Path out = dir.resolve("generated");
        // A data run returns null rather than a running host.
        assertNull(GameHost.start("--world", dir.resolve("world").toString(), "--data", out.toString()));

        JsonObject book = read(out.resolve("data/groovy/patchouli_books/guide/book.json"));
        assertEquals(Guide.key("name"), book.get("name").getAsString());
        // Book metadata goes under data/, but entries are client assets and live per language
        // under assets/.
        JsonObject entry = read(out.resolve("assets/groovy/patchouli_books/guide/en_us/entries/music/blank_tape.json"));
        assertEquals("groovy:music", entry.get("category").getAsString());
        // Page index 1, the second page, is the one that shows the blank tape recipe.
        assertEquals("groovy:blank_tape",
                entry.getAsJsonArray("pages").get(1).getAsJsonObject().get("recipe").getAsString());

        JsonObject english = read(out.resolve("assets/groovy/lang/en_us.json"));
        assertEquals("Broadcast Station", english.get("block.groovy.broadcast_station").getAsString());
        assertTrue(english.has(Guide.key("name")));

        // The recipes the guide shows are written too, with the config switch the mod attaches.
        JsonObject condition = read(out.resolve("data/groovy/recipe/synthesizer.json"))
                .getAsJsonArray("neoforge:conditions").get(0).getAsJsonObject();
        assertEquals("groovy:config", condition.get("type").getAsString());
        assertEquals("synthesizer", condition.get("flag").getAsString());
    }

    /** Block states, models, loot tables, the loot modifier, advancements and instruments are written. */
    @Test
    void writesStatesModelsLootAdvancementsAndInstruments() throws Exception {
        Path out = dir.resolve("generated");
        assertNull(GameHost.start("--world", dir.resolve("world").toString(), "--data", out.toString()));

        // Every registered block must get a block state with variants and a block-type loot table;
        // the path is the failure message.
        for (var block : ModRegistry.BLOCKS.getEntries()) {
            String path = block.getId().getPath();
            assertTrue(read(out.resolve("assets/groovy/blockstates/" + path + ".json")).has("variants"), path);
            assertEquals("minecraft:block", read(out.resolve("data/groovy/loot_table/blocks/" + path + ".json"))
                    .get("type").getAsString(), path);
        }
        assertEquals("groovy:block/acoustic_foam", read(out.resolve("assets/groovy/models/item/acoustic_foam.json"))
                .get("parent").getAsString());
        assertEquals("groovy:item/pocket_radio_on", read(out.resolve("assets/groovy/models/item/pocket_radio.json"))
                .getAsJsonArray("overrides").get(0).getAsJsonObject().get("model").getAsString());
        assertTrue(Files.readString(out.resolve("data/groovy/loot_table/blocks/coffee_mug.json")).contains("minecraft:set_count"));

        assertEquals("groovy:demo_tapes", read(out.resolve("data/groovy/loot_modifiers/demo_tapes.json")).get("type").getAsString());
        // The global list holds exactly the one modifier.
        assertEquals("[\"groovy:demo_tapes\"]", read(out.resolve("data/neoforge/loot_modifiers/global_loot_modifiers.json"))
                .get("entries").toString());

        StringBuilder advancements = new StringBuilder();
        // The criteria of all advancement files are joined together, so each trigger may appear in
        // any of them.
        try (var files = Files.list(out.resolve("data/groovy/advancement"))) {
            for (Path file : files.toList()) {
                advancements.append(read(file).get("criteria"));
            }
        }
        for (String trigger : List.of("groovy:saved_song", "groovy:tuned_radio", "groovy:went_live")) {
            assertTrue(advancements.toString().contains("\"trigger\":\"" + trigger + "\""), trigger);
        }

        for (var e : InstrumentRegistry.BUILT_INS.entrySet()) {
            // Strips the "groovy:" prefix from the id; the folder is namespace groovy, then the
            // groovy/instrument registry path.
            Path file = out.resolve("data/groovy/groovy/instrument/" + e.getKey().substring("groovy:".length()) + ".json");
            // Decoding each written file must give back the built-in definition it came from.
            assertEquals(e.getValue(), InstrumentCodec.CODEC.parse(JsonOps.INSTANCE, read(file)).result().orElseThrow());
        }
    }

    /** The data run's rule: a provider that names a model the resources lack fails the run. */
    @Test
    void aProviderNamingAMissingModelFailsTheRun() {
        // Rooted at the temporary folder and run without a GameHost.
        DataGenerator generator = new DataGenerator(dir);
        generator.addProvider(true, new BlockStateProvider(generator.getPackOutput(), Groovy.MOD_ID,
                new ExistingFileHelper()) {
            @Override
            protected void registerStatesAndModels() {
                // An existing model passes, so the failure can only come from the next line.
                models().getExistingFile(modLoc("block/radio"));
                models().getExistingFile(modLoc("block/no_such_model"));
            }
        });
        // The run throws IllegalStateException, and its message names the missing model.
        var e = assertThrows(IllegalStateException.class, generator::run);
        assertTrue(e.getMessage().contains("groovy:block/no_such_model"), e.getMessage());
    }
}
