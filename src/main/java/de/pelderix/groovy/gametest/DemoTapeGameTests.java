package de.pelderix.groovy.gametest;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.config.ServerConfig;
import de.pelderix.groovy.logic.song.BundledDemoSongs;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongId;
import de.pelderix.groovy.song.DemoTapes;
import de.pelderix.groovy.song.SongLibrary;
import de.pelderix.groovy.song.SongRegistry;
import de.pelderix.groovy.song.TapeContents;
import de.pelderix.groovy.station.StationBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The demo tapes: they are real songs, every world's library has them, they play on a station, and
 * they turn up in the listed chests — and the server can leave them out.
 */
@GameTestHolder("groovy")
@PrefixGameTestTemplate(false)
public final class DemoTapeGameTests {

    /** How many times each loot table is rolled. */
    private static final int ROLLS = 200;

    private DemoTapeGameTests() {
    }

    /** Rolls {@code table} {@link #ROLLS} times against the {@code chest} context and keeps the tapes. */
    private static List<ItemStack> tapesFrom(GameTestHelper h, ResourceKey<LootTable> table) {
        LootTable loot = h.getLevel().getServer().reloadableRegistries().getLootTable(table);
        // The chest parameter set needs an origin; the centre of the test's corner block stands in
        // for a chest's position.
        LootParams params = new LootParams.Builder(h.getLevel())
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(h.absolutePos(BlockPos.ZERO)))
                .create(LootContextParamSets.CHEST);

        List<ItemStack> tapes = new ArrayList<>();
        // Fixed seeds 1 to ROLLS make every run roll the same chests, so a count that passes once
        // passes again on the same data.
        for (long seed = 1; seed <= ROLLS; seed++) {
            for (ItemStack stack : loot.getRandomItems(params, seed)) {
                // Only tape stacks are kept, so vanilla loot from the same roll never counts.
                if (stack.is(SongRegistry.TAPE.get())) {
                    tapes.add(stack);
                }
            }
        }
        return tapes;
    }

    /** {@link #tapesFrom} with the demo-tapes-in-loot setting switched, put back afterwards. */
    private static List<ItemStack> tapesWith(GameTestHelper h, boolean on, ResourceKey<LootTable> table) {
        // The setting is read first so the finally block can restore it even when a roll throws,
        // and later tests see the server's own value.
        boolean before = ServerConfig.DEMO_TAPES_IN_LOOT.get();
        try {
            ServerConfig.DEMO_TAPES_IN_LOOT.set(on);
            return tapesFrom(h, table);
        } finally {
            ServerConfig.DEMO_TAPES_IN_LOOT.set(before);
        }
    }

    @GameTest(template = GameTestSupport.EMPTY)
    public static void everyWorldsLibraryHasTheDemoSongs(GameTestHelper h) {
        List<DemoTapes.Demo> demos = DemoTapes.songs();
        for (String id : BundledDemoSongs.IDS) {
            // Each bundled id must appear as the file id of a loaded demo; a demo that failed to
            // load as data is missing from this list.
            h.assertTrue(demos.stream().anyMatch(d -> d.file().equals(Groovy.id(id))),
                    "demo song " + id + " loaded as data: " + demos);
        }

        SongLibrary library = SongLibrary.of(h.getLevel().getServer());
        // Clearing the cache makes the contains checks read the library as it is now, not as first
        // cached.
        library.clearCache();
        for (DemoTapes.Demo demo : demos) {
            h.assertTrue(library.contains(SongId.of(demo.song())), "the library has " + demo.file());
        }
        h.succeed();
    }

    @GameTest(template = GameTestSupport.EMPTY)
    public static void aDemoTapeFromAChestPlaysOnAStation(GameTestHelper h) {
        // About one plains house in five turns a demo tape up.
        List<ItemStack> tapes = tapesWith(h, true, BuiltInLootTables.VILLAGE_PLAINS_HOUSE);
        // With 200 rolls at about one in five, about 40 tapes are expected; the check asks only
        // for more than 20, which leaves room for chance.
        h.assertTrue(tapes.size() > ROLLS / 10,
                "about one plains house in five has a demo tape: " + tapes.size() + " of " + ROLLS);

        // The assertion above throws when too few tapes were found, so the list is not empty here.
        ItemStack tape = tapes.getFirst();
        TapeContents label = tape.get(SongRegistry.TAPE_CONTENTS.get());
        h.assertTrue(label != null, "the tape is recorded");

        // The label points at a song this world actually has (the library's cache is cleared first).
        SongLibrary library = SongLibrary.of(h.getLevel().getServer());
        library.clearCache();
        Optional<Song> song = library.get(label.id());
        h.assertTrue(song.isPresent(), "the tape's song is in this world's library: " + label);
        h.assertTrue(DemoTapes.songs().stream().anyMatch(d -> d.song().equals(song.get())),
                "it is a demo song: " + song.get().title());
        // Title and bar count on the label must equal the song's, so the label does not show stale
        // data.
        h.assertTrue(label.title().equals(song.get().title()) && label.bars() == song.get().bars(),
                "the label matches the song: " + label);

        // And it plays on a station.
        BroadcastGameTests.freshAir(h, 1077);
        // The station uses the same number, 1077, that freshAir was given.
        StationBlockEntity station = BroadcastGameTests.station(h, new BlockPos(1, 1, 1), 1077);
        // A copy goes into the slot, so the stack in the rolled list is left as it was.
        station.tapes().setStackInSlot(0, tape.copy());

        // Exactly one track, and its song id must equal the label's id.
        h.assertTrue(station.tracks().size() == 1
                        && station.tracks().getFirst().song().equals(label.id()),
                "the station plays the demo tape: " + station.tracks());
        h.succeed();
    }

    @GameTest(template = GameTestSupport.EMPTY)
    public static void theToggleTakesDemoTapesOutOfLoot(GameTestHelper h) {
        // On: the abandoned mineshaft has demo tapes.
        h.assertTrue(!tapesWith(h, true, BuiltInLootTables.ABANDONED_MINESHAFT).isEmpty(),
                "on: mineshafts have demo tapes");
        // Off: vanilla's loot again — no tape to be found in a plains house.
        h.assertTrue(tapesWith(h, false, BuiltInLootTables.VILLAGE_PLAINS_HOUSE).isEmpty(),
                "off: no tape in a plains house");
        // Each table is checked with the toggle off, so neither listed chest keeps tapes when it
        // is switched off.
        h.assertTrue(tapesWith(h, false, BuiltInLootTables.ABANDONED_MINESHAFT).isEmpty(),
                "off: no tape in a mineshaft");
        // And a table that isn't listed never gets one.
        h.assertTrue(tapesWith(h, true, BuiltInLootTables.DESERT_PYRAMID).isEmpty(),
                "never in a chest that isn't listed");
        h.succeed();
    }
}
