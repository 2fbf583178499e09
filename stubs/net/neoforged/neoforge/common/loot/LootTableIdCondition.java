// Stand-in for NeoForge's LootTableIdCondition, which is not served here: the builder this mod calls; the
// stand-in's loot context queries no table, so the condition never passes.
package net.neoforged.neoforge.common.loot;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public final class LootTableIdCondition {
    private LootTableIdCondition() {}

    public static LootItemCondition.Builder builder(ResourceLocation targetLootTableId) {
        return () -> context -> false;
    }
}
