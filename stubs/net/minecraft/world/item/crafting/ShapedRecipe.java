// Stand-in for Minecraft's ShapedRecipe, which is not served here: the members this mod calls.
package net.minecraft.world.item.crafting;

public abstract class ShapedRecipe implements CraftingRecipe {
    public abstract int getWidth();
}
