// Stand-in for Minecraft's BlockLootSubProvider, which is not served here: the methods this mod's block
// loot uses; no table is kept.
package net.minecraft.data.loot;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootTable;

public abstract class BlockLootSubProvider {
    protected BlockLootSubProvider(Set<Item> explosionResistant, FeatureFlagSet enabledFeatures,
                                   HolderLookup.Provider registries) {}

    protected abstract void generate();

    protected Iterable<Block> getKnownBlocks() {
        return List.of();
    }

    protected void dropSelf(Block block) {}

    protected void add(Block block, Function<Block, LootTable.Builder> factory) {}

    protected <T> T applyExplosionDecay(ItemLike item, T builder) {
        return builder;
    }

    protected <T extends Comparable<T>> LootTable.Builder createSinglePropConditionTable(
            Block block, Property<T> property, T value) {
        return LootTable.lootTable();
    }
}
