// Stand-in for Minecraft's ShapedRecipe, which is not served here: a pattern of ingredients, width by height,
// that matches a crafting grid wherever it fits and also mirrored left to right.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    /** The ingredients row by row, width a row; an empty ingredient is a slot that must stay empty. */
    public ShapedRecipe(int width, int height, NonNullList<Ingredient> ingredients, ItemStack result) {
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        for (int x = 0; x + width <= input.width(); x++) {
            for (int y = 0; y + height <= input.height(); y++) {
                if (matchesAt(input, x, y, false) || matchesAt(input, x, y, true)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The pattern with its top left corner at (left, top); every slot outside it must be empty. */
    private boolean matchesAt(CraftingInput input, int left, int top, boolean mirrored) {
        for (int x = 0; x < input.width(); x++) {
            for (int y = 0; y < input.height(); y++) {
                int px = x - left;
                int py = y - top;
                Ingredient slot = px < 0 || py < 0 || px >= width || py >= height ? Ingredient.EMPTY
                        : ingredients.get((mirrored ? width - 1 - px : px) + py * width);
                if (!slot.test(input.getItem(x + y * input.width()))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return width >= this.width && height >= this.height;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        // Null here, where the game's shaped recipe returns its shaped recipe serializer.
        return null;
    }
}
