// Stand-in for Minecraft's ShapedRecipeBuilder, which is not served here: the chain this mod calls; keeps
// the pattern and key and saves them as a crafting_shaped recipe.
package net.minecraft.data.recipes;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.advancements.Criterion;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class ShapedRecipeBuilder {
    private final RecipeCategory category;
    private final ItemLike result;
    private final int count;
    private final JsonArray pattern = new JsonArray();
    private final JsonObject key = new JsonObject();

    private ShapedRecipeBuilder(RecipeCategory category, ItemLike result, int count) {
        this.category = category;
        this.result = result;
        this.count = count;
    }

    public static ShapedRecipeBuilder shaped(RecipeCategory category, ItemLike result) {
        return shaped(category, result, 1);
    }

    public static ShapedRecipeBuilder shaped(RecipeCategory category, ItemLike result, int count) {
        return new ShapedRecipeBuilder(category, result, count);
    }

    public ShapedRecipeBuilder pattern(String row) {
        pattern.add(row);
        return this;
    }

    public ShapedRecipeBuilder define(char symbol, TagKey<Item> tag) {
        key.add(String.valueOf(symbol), RecipeProvider.ingredient(tag));
        return this;
    }

    public ShapedRecipeBuilder define(char symbol, ItemLike item) {
        key.add(String.valueOf(symbol), RecipeProvider.ingredient(item));
        return this;
    }

    public ShapedRecipeBuilder unlockedBy(String name, Criterion<?> criterion) {
        // The criterion is dropped in this stub. Minecraft's builder keeps it, and its save fails
        // when none was given.
        return this;
    }

    public void save(RecipeOutput output) {
        JsonObject json = new JsonObject();
        json.add("pattern", pattern);
        json.add("key", key);
        RecipeProvider.save(output, "minecraft:crafting_shaped", category, json, result, count);
    }
}
