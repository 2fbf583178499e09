/*
 * Tests the host that the other tests run on. start brings up a server in a per-test temp world,
 * and with --client also a client. run executes a command line and returns the printed lines,
 * ending in a Result line with the command's return value when it succeeds. stop tears the server
 * down and clears the mod's caches. Each test starts its own host, and the @AfterEach stops it.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import de.pelderix.groovy.client.audio.BroadcastAudio;
import de.pelderix.groovy.command.PackCheck;
import de.pelderix.groovy.logic.song.SongId;
import de.pelderix.groovy.logic.synth.DemoSongs;
import de.pelderix.groovy.registry.ModRegistry;
import de.pelderix.groovy.song.DemoTapes;
import de.pelderix.groovy.song.SongLibrary;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameHostTest {
    /**
     * A new temp dir per test, so each start gets an empty world.
     */
    @TempDir
    Path dir;
    private GameHost host;

    private GameHost start(String... args) throws Exception {
        List<String> all = new ArrayList<>(List.of(args));
        // --world is always appended after the test's own flags.
        all.addAll(List.of("--world", dir.resolve("world").toString()));
        host = GameHost.start(all.toArray(String[]::new));
        return host;
    }

    @AfterEach
    void stop() {
        // This also runs after a test that already called stop, so stopping twice must not throw.
        host.stop();
    }

    @Test
    void diagnosePrintsThePackCheckAndCountsWarnings() throws Exception {
        // A world data pack's loot table cut off mid-way: the start leaves it out, the check counts it.
        Path pack = Files.createDirectories(dir.resolve("world/datapacks/oops/data/oops/loot_table/chests"));
        Files.writeString(pack.resolve("crate.json"), "{\"neoforge:conditions\":[{\"type\":\"groovy:config\",\"flag\":\"radio\"}], \"pools\": [");
        // start() returns the host, so run can be called on it at once.
        List<String> out = start().run("groovy diagnose");
        PackCheck check = PackCheck.of(host.server);
        // The expected output is rebuilt from a fresh PackCheck of the same server: its lines, the
        // done message with the warning count, then Result with that count.
        List<String> expected = new ArrayList<>(check.lines.stream().map(l -> l.chat().getString()).toList());
        expected.add(Component.translatable("commands.groovy.diagnose.done", check.warnings()).getString());
        expected.add("Result: " + check.warnings());
        assertEquals(expected, out);
        // Only the broken loot table counts as a warning.
        assertEquals("Result: 1", out.getLast());
        assertTrue(out.stream().anyMatch(l -> l.contains("oops:loot_table/chests/crate.json (oops): unreadable, ")));
        // The server config is loaded by now, so the not-loaded line must not appear.
        assertFalse(out.contains(Component.translatable("commands.groovy.diagnose.config.server_unloaded").getString()));
        // The data run's 20 recipes, less the guide's (Patchouli is absent), with their tag inputs.
        assertTrue(out.contains(Component.translatable("commands.groovy.diagnose.recipes", 19, "minecraft:crafting 19").getString()));
        assertTrue(check.inputTags.containsKey("#c:ingots/iron"));
    }

    @Test
    void songsAreListedAndPrunedOnConfirmOnly() throws Exception {
        start();
        ServerPlayer alex = new ServerPlayer(host.server, host.server.overworld(),
                new GameProfile(UUID.randomUUID(), "Alex"), ClientInformation.createDefault());
        // Adding Alex to the player list lets the command resolve the name; an unknown name fails
        // to parse, as the next test shows.
        host.server.getPlayerList().getPlayers().add(alex);
        SongLibrary library = SongLibrary.of(host.server);
        // Stores two demo songs under Alex and keeps the first id to check that it is gone after
        // the prune.
        SongId id = library.store(alex, DemoSongs.nightDrive()).id().orElseThrow();
        library.store(alex, DemoSongs.lastCall());

        List<String> list = host.run("groovy songs list Alex");
        assertEquals(List.of(Component.translatable("commands.groovy.songs.list.header", "Alex", 2,
                SongLibrary.maxPerPlayer()).getString()), list.subList(0, 1));
        // Header, one line per song and the Result line make 4 lines for two songs.
        assertEquals(List.of(4, "Result: 2"), List.of(list.size(), list.getLast()));
        // Without confirm, prune reports how many songs would go but removes none.
        assertEquals("Result: 2", host.run("groovy songs prune Alex").getLast());
        assertEquals(2, library.songsOf(alex.getUUID()).size());
        assertEquals("Result: 2", host.run("groovy songs prune Alex confirm").getLast());
        assertTrue(library.songsOf(alex.getUUID()).isEmpty());
        assertFalse(library.contains(id));
        assertEquals("Result: 0", host.run("groovy songs list Alex").getLast());
    }

    @Test
    void aMistypedCommandGivesBrigadiersMessage() throws Exception {
        start();
        for (String line : List.of("groovy diagnos", "groovy songs list", "groovy songs list not-a-player")) {
            List<String> out = host.run(line);
            // A failed parse gives a single error line and no Result line.
            assertEquals(1, out.size(), line);
            assertFalse(out.getFirst().startsWith("Result"), line);
        }
        // The error quotes the line up to where parsing stopped.
        assertTrue(host.run("groovy diagnos").getFirst().endsWith("<--[HERE]"));
    }

    @Test
    void theClientStartsAndItsCommandAnswers() throws Exception {
        start("--client");
        // With --client the groovyclient command exists, and demo names the song it plays.
        assertEquals(List.of(Component.translatable("commands.groovy.client.demo", DemoSongs.nightDrive().title())
                .getString(), "Result: 1"), host.run("groovyclient demo"));
        // Starting the demo makes the preview position non-negative; stop makes it negative again.
        assertTrue(BroadcastAudio.get().previewSeconds() >= 0);
        // A leading slash is accepted too.
        assertEquals("Result: 1", host.run("/groovyclient stop").getLast());
        assertTrue(BroadcastAudio.get().previewSeconds() < 0);
    }

    @Test
    void startFillsRegistriesAndSeedsDemoSongsAndStopClearsCaches() throws Exception {
        start();
        assertRegistered(ModRegistry.BLOCKS, BuiltInRegistries.BLOCK);
        assertRegistered(ModRegistry.ITEMS, BuiltInRegistries.ITEM);
        SongLibrary library = SongLibrary.of(host.server);
        // There are four demo songs, and each is stored in the library at start.
        assertEquals(4, DemoTapes.songs().size());
        DemoTapes.songs().forEach(d -> assertTrue(library.contains(SongId.of(d.song())), d.file().toString()));

        // Stopping empties the demo list and drops the library, so SongLibrary.of then gives a new
        // one.
        host.stop();
        assertTrue(DemoTapes.songs().isEmpty());
        assertNotSame(library, SongLibrary.of(host.server));
    }

    private static <T> void assertRegistered(DeferredRegister<T> register, Registry<T> registry) {
        // Counts every groovy-namespaced id in the registry, so an entry registered outside the
        // DeferredRegister also breaks the equality.
        assertEquals(register.getEntries().size(),
                registry.keySet().stream().filter(id -> id.getNamespace().equals("groovy")).count());
        register.getEntries().forEach(h -> assertTrue(registry.containsKey(h.getId()), h.getId().toString()));
    }
}
