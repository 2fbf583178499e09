// Stand-in for Minecraft's ShapedRecipeBuilder, which is not served here: the chain this mod calls.
package net.minecraft.data.recipes;

import net.minecraft.advancements.Criterion;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class ShapedRecipeBuilder {
    public static ShapedRecipeBuilder shaped(RecipeCategory category, ItemLike result) {
        return new ShapedRecipeBuilder();
    }

    public static ShapedRecipeBuilder shaped(RecipeCategory category, ItemLike result, int count) {
        return new ShapedRecipeBuilder();
    }

    public ShapedRecipeBuilder pattern(String row) {
        return this;
    }

    public ShapedRecipeBuilder define(char symbol, TagKey<Item> tag) {
        return this;
    }

    public ShapedRecipeBuilder define(char symbol, ItemLike item) {
        return this;
    }

    public ShapedRecipeBuilder unlockedBy(String name, Criterion<?> criterion) {
        return this;
    }

    public void save(RecipeOutput output) {}
}
