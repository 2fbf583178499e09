// Stand-in for Minecraft's InventoryChangeTrigger, which is not served here: the criterion factory this mod
// calls, as data: one item predicate per item.
package net.minecraft.advancements.critereon;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import net.minecraft.advancements.Criterion;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class InventoryChangeTrigger {
    public static class TriggerInstance {
        public static Criterion<TriggerInstance> hasItems(ItemLike... items) {
            JsonArray predicates = new JsonArray();
            for (ItemLike item : items) {
                predicates.add(itemPredicate(BuiltInRegistries.ITEM.getKey(item.asItem()).toString()));
            }
            return criterion(predicates);
        }

        /** {"items": id or #tag}. */
        public static JsonObject itemPredicate(String items) {
            JsonObject predicate = new JsonObject();
            predicate.addProperty("items", items);
            return predicate;
        }

        /**
         * Minecraft's TriggerInstance has no criterion or itemPredicate method, and its criterion
         * holds a TriggerInstance object; this one holds only the trigger id and raw JSON
         * conditions.
         */
        public static Criterion<TriggerInstance> criterion(JsonArray predicates) {
            JsonObject conditions = new JsonObject();
            conditions.add("items", predicates);
            return new Criterion<>(ResourceLocation.withDefaultNamespace("inventory_changed"),
                    new Dynamic<>(JsonOps.INSTANCE, conditions));
        }
    }
}
