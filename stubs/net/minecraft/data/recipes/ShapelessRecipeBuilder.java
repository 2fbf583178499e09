// Stand-in for Minecraft's ShapelessRecipeBuilder, which is not served here: the chain this mod calls; keeps
// the ingredients and saves them as a crafting_shapeless recipe.
package net.minecraft.data.recipes;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.advancements.Criterion;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class ShapelessRecipeBuilder {
    private final RecipeCategory category;
    private final ItemLike result;
    private final int count;
    private final JsonArray ingredients = new JsonArray();

    private ShapelessRecipeBuilder(RecipeCategory category, ItemLike result, int count) {
        this.category = category;
        this.result = result;
        this.count = count;
    }

    public static ShapelessRecipeBuilder shapeless(RecipeCategory category, ItemLike result) {
        return shapeless(category, result, 1);
    }

    public static ShapelessRecipeBuilder shapeless(RecipeCategory category, ItemLike result, int count) {
        return new ShapelessRecipeBuilder(category, result, count);
    }

    public ShapelessRecipeBuilder requires(TagKey<Item> tag) {
        ingredients.add(RecipeProvider.ingredient(tag));
        return this;
    }

    /**
     * The criterion is dropped in this stub. Minecraft's builder keeps it, and its save fails when
     * none was given.
     */
    public ShapelessRecipeBuilder unlockedBy(String name, Criterion<?> criterion) {
        return this;
    }

    public void save(RecipeOutput output) {
        JsonObject json = new JsonObject();
        json.add("ingredients", ingredients);
        RecipeProvider.save(output, "minecraft:crafting_shapeless", category, json, result, count);
    }
}
