package de.pelderix.groovy.datagen;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.datagen.guide.Guide;
import host.GameHost;
import net.minecraft.data.DataGenerator;
import net.neoforged.neoforge.client.model.generators.BlockStateProvider;
import net.neoforged.neoforge.common.data.ExistingFileHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The data run (GameHost --data): what the mod's providers compose is written; a missing model fails it. */
class DataRunTest {

    @TempDir
    Path dir;

    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @Test
    void writesTheGuideAndTheEnglishText() throws Exception {
        Path out = dir.resolve("generated");
        assertNull(GameHost.start("--world", dir.resolve("world").toString(), "--data", out.toString()));

        JsonObject book = read(out.resolve("data/groovy/patchouli_books/guide/book.json"));
        assertEquals(Guide.key("name"), book.get("name").getAsString());
        JsonObject entry = read(out.resolve("assets/groovy/patchouli_books/guide/en_us/entries/music/blank_tape.json"));
        assertEquals("groovy:music", entry.get("category").getAsString());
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

    /** The data run's rule: a provider that names a model the resources lack fails the run. */
    @Test
    void aProviderNamingAMissingModelFailsTheRun() {
        DataGenerator generator = new DataGenerator(dir);
        generator.addProvider(true, new BlockStateProvider(generator.getPackOutput(), Groovy.MOD_ID,
                new ExistingFileHelper()) {
            @Override
            protected void registerStatesAndModels() {
                models().getExistingFile(modLoc("block/radio"));
                models().getExistingFile(modLoc("block/no_such_model"));
            }
        });
        var e = assertThrows(IllegalStateException.class, generator::run);
        assertTrue(e.getMessage().contains("groovy:block/no_such_model"), e.getMessage());
    }
}
