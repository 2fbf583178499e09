// Stand-in for Minecraft's LootItemConditionalFunction, which is not served here: the builder chain this mod calls.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public abstract class LootItemConditionalFunction {
    public static class Builder {
        public Builder when(LootItemCondition.Builder condition) {
            return this;
        }
    }
}
