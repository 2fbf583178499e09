// Stand-in for Minecraft's RecipeCategory, which is not served here: the constants this mod names.
package net.minecraft.data.recipes;

/**
 * Holds fewer constants than Minecraft's enum.
 */
public enum RecipeCategory {
    BUILDING_BLOCKS,
    DECORATIONS,
    REDSTONE,
    TOOLS,
    MISC
}
