// Stand-in for Minecraft's BlockLootSubProvider, which is not served here: keeps the tables the mod's block
// loot adds, the helpers it calls, and the check that every known block has a table.
package net.minecraft.data.loot;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;
import net.minecraft.world.level.storage.loot.functions.ApplyExplosionDecay;
import net.minecraft.world.level.storage.loot.predicates.ExplosionCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemBlockStatePropertyCondition;

public abstract class BlockLootSubProvider {
    private final Set<Item> explosionResistant;
    private final Map<ResourceKey<LootTable>, LootTable.Builder> map = new LinkedHashMap<>();

    /**
     * enabledFeatures and registries are ignored in this stub. Minecraft keeps them, and its
     * generate(output) skips blocks whose features are not enabled.
     */
    protected BlockLootSubProvider(Set<Item> explosionResistant, FeatureFlagSet enabledFeatures,
                                   HolderLookup.Provider registries) {
        this.explosionResistant = explosionResistant;
    }

    protected abstract void generate();

    protected Iterable<Block> getKnownBlocks() {
        // Returns no blocks in this stub. Minecraft's default is every registered block.
        return List.of();
    }

    /** Runs generate(), then hands on each known block's table; a known block without one fails the run. */
    public void generate(BiConsumer<ResourceKey<LootTable>, LootTable.Builder> output) {
        generate();
        // Unlike Minecraft, this loop skips no block. Minecraft passes over disabled blocks,
        // blocks whose table key is the empty table, and keys an earlier block already claimed.
        // Here a second block sharing a key finds no table left and throws.
        for (Block block : getKnownBlocks()) {
            LootTable.Builder table = map.remove(block.getLootTable());
            if (table == null) {
                throw new IllegalStateException("Missing loot table '" + block.getLootTable().location() + "' for '"
                        + BuiltInRegistries.BLOCK.getKey(block) + "'");
            }
            output.accept(block.getLootTable(), table);
        }
        if (!map.isEmpty()) {
            throw new IllegalStateException("Loot tables for blocks not known: " + map.keySet());
        }
    }

    protected void dropSelf(Block block) {
        add(block, b -> LootTable.lootTable().withPool(applyExplosionCondition(b, LootPool.lootPool()
                .add(LootItem.lootTableItem(b)))));
    }

    protected void add(Block block, Function<Block, LootTable.Builder> factory) {
        map.put(block.getLootTable(), factory.apply(block));
    }

    /** The drop survives a blast only by chance (unless the item resists explosions). */
    protected LootPool.Builder applyExplosionCondition(ItemLike item, LootPool.Builder pool) {
        return explosionResistant.contains(item.asItem()) ? pool : pool.when(ExplosionCondition.survivesExplosion());
    }

    /** A blast thins the stack (unless the item resists explosions). */
    protected <T extends LootPoolSingletonContainer.Builder> T applyExplosionDecay(ItemLike item, T builder) {
        if (!explosionResistant.contains(item.asItem())) {
            builder.apply(ApplyExplosionDecay.explosionDecay());
        }
        return builder;
    }

    /** The block drops itself only from states whose property has the value. */
    protected <T extends Comparable<T>> LootTable.Builder createSinglePropConditionTable(
            Block block, Property<T> property, T value) {
        return LootTable.lootTable().withPool(applyExplosionCondition(block, LootPool.lootPool()
                .add(LootItem.lootTableItem(block).when(() -> new LootItemBlockStatePropertyCondition(block,
                        Map.of(property.getName(), property.getName(value)))))));
    }
}
