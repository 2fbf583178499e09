// Stand-in for Minecraft's LootPool, which is not served here: the builder chain this mod calls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;

public class LootPool {
    public static Builder lootPool() {
        return new Builder();
    }

    public static class Builder {
        public Builder add(LootPoolSingletonContainer.Builder entry) {
            return this;
        }
    }
}
