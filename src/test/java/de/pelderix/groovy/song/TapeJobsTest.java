/*
 * Checks tape items on one shared game host. The tape copy recipe is tried on 3x3 crafting grids.
 * The demo tape loot modifier is tried both through the loaded loot tables with fixed seeds and by
 * applying it directly to an empty loot list. Demo tapes are keyed by the id of the demo song
 * itself, so loot can be matched back to the demo list and the song library.
 */
package de.pelderix.groovy.song;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pelderix.groovy.config.ServerConfig;
import de.pelderix.groovy.logic.song.SongId;

import host.GameHost;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TapeJobsTest {
    @TempDir
    static Path dir;
    static GameHost host;
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        host = GameHost.start("--world", dir.resolve("world").toString());
        level = host.server.overworld();
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    /** A 3x3 grid with the given stacks on its diagonal (slots 0, 4, 8) and the rest empty. */
    private static CraftingInput grid(ItemStack... stacks) {
        // Nine empty stacks. The i-th given stack goes into slot i * 4, so at most three fit and a
        // fourth would be out of range.
        List<ItemStack> items = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        for (int i = 0; i < stacks.length; i++) {
            items.set(i * 4, stacks[i]);
        }
        return CraftingInput.of(3, 3, items);
    }

    private static TapeCopyRecipe recipe() {
        return TapeRecipes.TAPE_COPY.get().create(CraftingBookCategory.MISC);
    }

    private static ItemStack demoTape(int n) {
        DemoTapes.Demo demo = DemoTapes.songs().get(n);
        // The tape's id is SongId.of the demo song, the same id the loot test looks for.
        return DemoTapes.tape(SongId.of(demo.song()), demo.song());
    }

    private static ItemStack blank() {
        return new ItemStack(SongRegistry.BLANK_TAPE.get());
    }

    private static List<ItemStack> roll(DemoTapeLootModifier modifier, int times) {
        List<ItemStack> loot = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            // Each roll applies the modifier to an empty loot list with a new random source, so
            // the result holds only what the modifier added.
            loot.addAll(modifier.apply(new ObjectArrayList<>(), new LootContext(level, RandomSource.create())));
        }
        return loot;
    }

    private static DemoTapeLootModifier chance(float chance) {
        // A modifier whose only condition is a random chance; a chance of 1 makes it fire on every
        // roll.
        return new DemoTapeLootModifier(new LootItemCondition[] {LootItemRandomChanceCondition.randomChance(chance).build()});
    }

    @Test
    void theCopyRecipeTurnsATapeAndABlankIntoTwoTapesOfOneSong() {
        ItemStack tape = demoTape(0);
        // The recorded tape sits in slot 0 and the blank in slot 4.
        CraftingInput input = grid(tape, blank());
        assertTrue(recipe().matches(input, level));
        ItemStack copy = recipe().assemble(input, level.registryAccess());
        // The source tape is handed back in slot 0 with its contents, and the blank's slot 4 is
        // left empty, so the craft ends with two tapes of one song.
        List<ItemStack> left = recipe().getRemainingItems(input);

        assertTrue(copy.is(SongRegistry.TAPE.get()) && copy.getCount() == 1);
        assertEquals(tape.get(SongRegistry.TAPE_CONTENTS.get()), copy.get(SongRegistry.TAPE_CONTENTS.get()));
        assertEquals(tape.get(SongRegistry.TAPE_CONTENTS.get()), left.get(0).get(SongRegistry.TAPE_CONTENTS.get()));
        assertTrue(left.get(4).isEmpty());
    }

    @Test
    void theCopyRecipeWantsExactlyOneRecordedTapeAndOneBlank() {
        ItemStack unrecorded = new ItemStack(SongRegistry.TAPE.get());
        // Refused in turn: a tape alone, a blank alone, two tapes with a blank, a tape with two
        // blanks, and an unrecorded tape beside a blank. assemble must give an empty stack for
        // each.
        for (CraftingInput input : List.of(grid(demoTape(0)), grid(blank()), grid(demoTape(0), demoTape(1), blank()),
                grid(demoTape(0), blank(), blank()), grid(unrecorded, blank()))) {
            assertFalse(recipe().matches(input, level), input.items().toString());
            assertTrue(recipe().assemble(input, level.registryAccess()).isEmpty());
        }
    }

    /** Rolled as chests are, from the loaded modifier: a listed chest has a demo tape about one time in five. */
    @Test
    void theLootModifierPutsADemoTapeIntoAboutOneChestInFive() {
        // The modifier reports the registered DEMO_TAPES codec.
        assertEquals(SongRegistry.DEMO_TAPES.get(), chance(0.2f).codec());
        // Chest loot parameters with the origin at zero.
        LootParams chest = new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, Vec3.ZERO)
                .create(LootContextParamSets.CHEST);
        List<ItemStack> loot = new ArrayList<>();
        // Seeds 1 to 1000 make the run repeatable, and only the simple dungeon table's items are
        // collected.
        for (long seed = 1; seed <= 1000; seed++) {
            loot.addAll(host.server.reloadableRegistries().getLootTable(BuiltInLootTables.SIMPLE_DUNGEON)
                    .getRandomItems(chest, seed));
            // The desert pyramid table must give nothing at all here, for any seed.
            assertTrue(host.server.reloadableRegistries().getLootTable(BuiltInLootTables.DESERT_PYRAMID)
                    .getRandomItems(chest, seed).isEmpty(), "never in a chest that isn't listed");
        }
        // At a 0.2 chance, 1000 chests expect about 200 tapes with a standard deviation near 12.6,
        // so 140 to 260 leaves a wide margin. Every item counted must be a tape, as the loop below
        // checks.
        assertTrue(loot.size() > 140 && loot.size() < 260, loot.size() + " tapes in 1000 chests");
        SongLibrary library = SongLibrary.of(host.server);
        for (ItemStack tape : loot) {
            TapeContents contents = tape.get(SongRegistry.TAPE_CONTENTS.get());
            // Each tape's song is in the server library and is one of the demo songs.
            assertTrue(tape.is(SongRegistry.TAPE.get()) && library.contains(contents.id()));
            assertTrue(DemoTapes.songs().stream().anyMatch(d -> SongId.of(d.song()).equals(contents.id())));
        }
    }

    @Test
    void theLootSwitchLeavesDemoTapesOut() {
        // At chance 1, each of the 20 rolls adds exactly one tape.
        assertEquals(20, roll(chance(1f), 20).size());
        // With demo tapes in loot switched off, nothing is added even at chance 1, and finally
        // switches it back.
        ServerConfig.DEMO_TAPES_IN_LOOT.set(false);
        try {
            assertTrue(roll(chance(1f), 20).isEmpty());
        } finally {
            ServerConfig.DEMO_TAPES_IN_LOOT.set(true);
        }
    }
}
