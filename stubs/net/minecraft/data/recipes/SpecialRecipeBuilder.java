// Stand-in for Minecraft's SpecialRecipeBuilder, which is not served here: the chain this mod calls; saves
// the recipe's serializer id as its type.
package net.minecraft.data.recipes;

import com.google.gson.JsonObject;

import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Recipe;

/**
 * Saves JSON with only type and category, where Minecraft hands the built recipe itself to the
 * output.
 */
public class SpecialRecipeBuilder {
    private final Function<CraftingBookCategory, Recipe<?>> factory;

    private SpecialRecipeBuilder(Function<CraftingBookCategory, Recipe<?>> factory) {
        this.factory = factory;
    }

    public static SpecialRecipeBuilder special(Function<CraftingBookCategory, Recipe<?>> factory) {
        return new SpecialRecipeBuilder(factory);
    }

    public void save(RecipeOutput output, ResourceLocation id) {
        JsonObject json = new JsonObject();
        json.addProperty("type", BuiltInRegistries.RECIPE_SERIALIZER.getKey(
                factory.apply(CraftingBookCategory.MISC).getSerializer()).toString());
        json.addProperty("category", "misc");
        output.accept(id, json);
    }
}
