// Stand-in for Minecraft's LootTable, which is not served here: its pools, rolled into stacks; then, as
// NeoForge does, the server's global loot modifiers change the loot, told the table's id.
package net.minecraft.world.level.storage.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(Optional.empty(), List.of());
    public static final Codec<LootTable> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("type").forGetter(t -> t.type),
            LootPool.CODEC.listOf().optionalFieldOf("pools", List.of()).forGetter(t -> t.pools))
            .apply(i, LootTable::new));
    private final Optional<String> type;
    private final List<LootPool> pools;
    @Nullable
    private ResourceLocation lootTableId;

    private LootTable(Optional<String> type, List<LootPool> pools) {
        this.type = type;
        this.pools = pools;
    }

    public static Builder lootTable() {
        return new Builder();
    }

    /** An empty table of this id (NeoForge tells the modifiers each table's id). */
    public static LootTable empty(ResourceLocation id) {
        LootTable table = new LootTable(Optional.empty(), List.of());
        table.setLootTableId(id);
        return table;
    }

    public void setLootTableId(ResourceLocation id) {
        // This replaces any earlier id, whereas NeoForge's throws IllegalStateException on a
        // second call.
        lootTableId = id;
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        return getRandomItems(params, params.getLevel().getRandom());
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) {
        // A seed of 0 still seeds a new random here, whereas in Minecraft 0 means no seed, so the
        // level's random is used.
        return getRandomItems(params, RandomSource.create(seed));
    }

    private ObjectArrayList<ItemStack> getRandomItems(LootParams params, RandomSource random) {
        LootContext context = new LootContext(params, random, lootTableId);
        ObjectArrayList<ItemStack> loot = new ObjectArrayList<>();
        // Stacks are kept as the pools make them, whereas Minecraft also splits stacks that exceed
        // their maximum size.
        pools.forEach(pool -> pool.addRandomItems(loot::add, context));
        return params.getLevel().getServer().reloadableRegistries().modifyLoot(loot, context);
    }

    public static class Builder {
        private final List<LootPool> pools = new ArrayList<>();
        private Optional<String> type = Optional.empty();

        public Builder withPool(LootPool.Builder pool) {
            pools.add(pool.build());
            return this;
        }

        public Builder setParamSet(LootContextParamSet set) {
            type = Optional.of(set.id());
            return this;
        }

        public LootTable build() {
            return new LootTable(type, List.copyOf(pools));
        }
    }
}
