// Stand-in for Minecraft's LootTable, which is not served here: no table rolls any item.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable();

    public static Builder lootTable() {
        return new Builder();
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) {
        return new ObjectArrayList<>();
    }

    public static class Builder {
        public Builder withPool(LootPool.Builder pool) {
            return this;
        }
    }
}
