// Stand-in for Minecraft's ItemUsedOnLocationTrigger, which is not served here: the criterion factory this
// mod calls, as data: the placed block as a block state condition on the location.
package net.minecraft.advancements.critereon;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import java.util.Map;

import net.minecraft.advancements.Criterion;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.predicates.LootItemBlockStatePropertyCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public class ItemUsedOnLocationTrigger {
    public static class TriggerInstance {
        public static Criterion<TriggerInstance> placedBlock(Block block) {
            JsonArray location = new JsonArray();
            location.add(LootItemCondition.CODEC.encodeStart(JsonOps.INSTANCE,
                    new LootItemBlockStatePropertyCondition(block, Map.of())).result().orElseThrow());
            JsonObject conditions = new JsonObject();
            conditions.add("location", location);
            return new Criterion<>(ResourceLocation.withDefaultNamespace("placed_block"),
                    new Dynamic<>(JsonOps.INSTANCE, conditions));
        }
    }
}
