// Stand-in for Minecraft's RecipeProvider, which is not served here: the methods this mod's provider
// uses; running it writes each saved recipe to data/<namespace>/recipe/<path>.json.
package net.minecraft.data.recipes;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.critereon.InventoryChangeTrigger;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class RecipeProvider implements DataProvider {
    private final PackOutput output;

    /**
     * registries is ignored here. Minecraft's run waits on it before building recipes.
     */
    public RecipeProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> registries) {
        this.output = output;
    }

    protected void buildRecipes(RecipeOutput output) {}

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        List<CompletableFuture<?>> writes = new ArrayList<>();
        // Only the recipe file is written. Minecraft also saves an unlock advancement beside each
        // recipe that has one.
        buildRecipes((id, recipe, conditions) -> {
            JsonObject json = new JsonObject();
            if (conditions.length > 0) {
                JsonArray list = new JsonArray();
                for (ICondition condition : conditions) list.add(condition(condition));
                json.add("neoforge:conditions", list);
            }
            recipe.entrySet().forEach(e -> json.add(e.getKey(), e.getValue()));
            // Unlike Minecraft, a second recipe saved under the same id is not rejected as a
            // duplicate. Its write simply joins the list.
            writes.add(DataProvider.saveStable(cache, json, output.json("data", id, "recipe")));
        });
        return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
    }

    /** The condition's registered codec id as its type, then the fields its codec writes. */
    @SuppressWarnings("unchecked")
    private static JsonObject condition(ICondition condition) {
        Registry<MapCodec<? extends ICondition>> codecs = (Registry<MapCodec<? extends ICondition>>)
                BuiltInRegistries.REGISTRY.get(NeoForgeRegistries.Keys.CONDITION_CODECS.location());
        JsonObject json = new JsonObject();
        json.addProperty("type", codecs.getKey(condition.codec()).toString());
        ((MapCodec<ICondition>) condition.codec()).codec().encodeStart(JsonOps.INSTANCE, condition).result()
                .orElseThrow().getAsJsonObject().entrySet().forEach(e -> json.add(e.getKey(), e.getValue()));
        return json;
    }

    @Override
    public String getName() {
        return "Recipes";
    }

    protected static Criterion<InventoryChangeTrigger.TriggerInstance> has(ItemLike item) {
        return InventoryChangeTrigger.TriggerInstance.hasItems(item);
    }

    protected static Criterion<InventoryChangeTrigger.TriggerInstance> has(TagKey<Item> tag) {
        JsonArray predicates = new JsonArray();
        predicates.add(InventoryChangeTrigger.TriggerInstance.itemPredicate("#" + tag.location()));
        return InventoryChangeTrigger.TriggerInstance.criterion(predicates);
    }

    static JsonObject ingredient(TagKey<Item> tag) {
        JsonObject json = new JsonObject();
        json.addProperty("tag", tag.location().toString());
        return json;
    }

    static JsonObject ingredient(ItemLike item) {
        JsonObject json = new JsonObject();
        json.addProperty("item", BuiltInRegistries.ITEM.getKey(item.asItem()).toString());
        return json;
    }

    /** A crafting recipe of this type and category, saved under its result item's id. */
    static void save(RecipeOutput output, String type, RecipeCategory category, JsonObject recipe, ItemLike result,
                     int count) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("category", category.name().toLowerCase(Locale.ROOT));
        recipe.entrySet().forEach(e -> json.add(e.getKey(), e.getValue()));
        JsonObject item = new JsonObject();
        item.addProperty("id", BuiltInRegistries.ITEM.getKey(result.asItem()).toString());
        item.addProperty("count", count);
        json.add("result", item);
        output.accept(BuiltInRegistries.ITEM.getKey(result.asItem()), json);
    }
}
