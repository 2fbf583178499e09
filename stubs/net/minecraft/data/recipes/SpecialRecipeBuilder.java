// Stand-in for Minecraft's SpecialRecipeBuilder, which is not served here: the chain this mod calls.
package net.minecraft.data.recipes;

import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Recipe;

public class SpecialRecipeBuilder {
    public static SpecialRecipeBuilder special(Function<CraftingBookCategory, Recipe<?>> factory) {
        return new SpecialRecipeBuilder();
    }

    public void save(RecipeOutput output, ResourceLocation id) {}
}
