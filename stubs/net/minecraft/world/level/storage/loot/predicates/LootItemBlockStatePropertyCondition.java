// Stand-in for Minecraft's LootItemBlockStatePropertyCondition, which is not served here: the builder chain
// this mod calls; the stand-in's loot context holds no block state, so the condition never passes.
package net.minecraft.world.level.storage.loot.predicates;

import net.minecraft.advancements.critereon.StatePropertiesPredicate;
import net.minecraft.world.level.block.Block;

public final class LootItemBlockStatePropertyCondition {
    private LootItemBlockStatePropertyCondition() {}

    public static Builder hasBlockStateProperties(Block block) {
        return new Builder();
    }

    public static class Builder implements LootItemCondition.Builder {
        public Builder setProperties(StatePropertiesPredicate.Builder properties) {
            return this;
        }

        @Override
        public LootItemCondition build() {
            return context -> false;
        }
    }
}
