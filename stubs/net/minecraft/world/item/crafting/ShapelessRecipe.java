// Stand-in for Minecraft's ShapelessRecipe, which is not served here: the members this mod calls.
package net.minecraft.world.item.crafting;

public abstract class ShapelessRecipe implements CraftingRecipe {
}
