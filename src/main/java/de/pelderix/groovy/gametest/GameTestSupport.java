package de.pelderix.groovy.gametest;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * The small tools the game tests share: the template they run on, picking up dropped items, moving a
 * block's timer, and skipping where other mods get in the way.
 */
final class GameTestSupport {

    /** The empty template the tests are built on. */
    static final String EMPTY = "empty_3x3";

    private GameTestSupport() {
    }

    /** Discards every entity of {@code type} near the helper's origin. */
    static void clearAround(GameTestHelper helper, Class<? extends Entity> type, double radius) {
        // The box is the origin block grown by radius on every side.
        helper.getLevel().getEntitiesOfClass(type,
                new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(radius))
            .forEach(Entity::discard);
    }

    /** The item entities around a block (test-relative {@code pos}). */
    static List<ItemEntity> itemsAround(GameTestHelper helper, BlockPos pos) {
        // Growing the box by 1.5 on each side gives a 4-block cube around the block, which catches
        // drops that scattered a little.
        return helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(helper.absolutePos(pos)).inflate(1.5));
    }

    /** How many of {@code item} lie around a block, summed over all stacks. */
    static int countDrops(GameTestHelper helper, BlockPos pos, Item item) {
        return itemsAround(helper, pos).stream()
            .filter(e -> e.getItem().is(item))
            .mapToInt(e -> e.getItem().getCount())
            .sum();
    }

    /**
     * Moves one of a block entity's saved long timestamps {@code ticks} into the past, so time passes at
     * once instead of by waiting. A missing key is a test bug and is reported as such.
     */
    static void shiftTime(BlockEntity blockEntity, String key, long ticks) {
        RegistryAccess registries = blockEntity.getLevel().registryAccess();
        // The timestamp is changed through a save and load round trip, so this works without
        // access to the block entity's fields.
        CompoundTag tag = blockEntity.saveWithoutMetadata(registries);
        // The type is checked as well, so a key stored as some other type is reported too.
        if (!tag.contains(key, Tag.TAG_LONG)) {
            throw new IllegalArgumentException("no long " + key + " in " + tag);
        }
        // Subtracting moves the stamp into the past, for example 1000 with ticks 200 becomes 800;
        // negative ticks move it forward.
        tag.putLong(key, tag.getLong(key) - ticks);
        blockEntity.loadWithComponents(tag, registries);
        // The block is marked changed so the edited state is saved with the chunk.
        blockEntity.setChanged();
    }

    /** The mods that get in the way of tests with mock server players. */
    private static final List<String> SENDS_TO_MOCK_PLAYERS =
        List.of("jade", "create", "kubejs", "sereneseasons", "immersiveengineering", "mekanism", "projecte",
            "lightmanscurrency");

    /**
     * Skips a test with mock server players in production or when one of those mods is loaded; the test
     * then succeeds at once.
     *
     * @return {@code true} when the test declared itself skipped
     */
    static boolean skipMockServerPlayers(GameTestHelper helper) {
        // A skipped test succeeds at once, so the run passes in production or beside these mods.
        if (FMLEnvironment.production || SENDS_TO_MOCK_PLAYERS.stream().anyMatch(ModList.get()::isLoaded)) {
            helper.succeed();
            return true;
        }
        return false;
    }

    /** The mods that add or replace recipes. */
    private static final List<String> ADD_RECIPES =
        List.of("farmersdelight", "create", "kubejs", "crafttweaker", "immersiveengineering", "mekanism",
            "botanypots", "lightmanscurrency");

    /** @return {@code true} when the test declared itself skipped */
    static boolean skipWithRecipeMods(GameTestHelper helper) {
        // Skipping succeeds rather than fails, so recipe changes from these mods never turn the
        // run red.
        if (FMLEnvironment.production || ADD_RECIPES.stream().anyMatch(ModList.get()::isLoaded)) {
            helper.succeed();
            return true;
        }
        return false;
    }
}
