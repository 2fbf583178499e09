package de.pelderix.groovy.gametest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Our crafting recipes must never answer a grid another namespace's recipe
 * already owns: on the grid a recipe of ours lays out, ours must be the only
 * recipe that matches, and must win the engine's own pick.
 */
@GameTestHolder("groovy")
@PrefixGameTestTemplate(false)
public final class RecipeGameTests {

    private RecipeGameTests() {
    }

    @GameTest(template = "empty_3x3")
    public static void recipesDontShadowVanilla(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        RecipeManager recipes = level.getRecipeManager();
        List<String> problems = new ArrayList<>();
        int checked = 0;
        // Only recipes in the groovy namespace are checked. Recipes from every other namespace
        // serve only as possible rivals.
        for (RecipeHolder<CraftingRecipe> holder : recipes.getAllRecipesFor(RecipeType.CRAFTING)) {
            if (!holder.id().getNamespace().equals("groovy")) {
                continue;
            }
            CraftingInput input = gridFor(holder.value());
            if (input == null) {
                // Only shaped and shapeless recipes are laid out; others are skipped.
                continue;
            }
            checked++;
            // Any match on our grid from another namespace counts as a clash, even if our recipe
            // would still be chosen.
            for (RecipeHolder<CraftingRecipe> match : recipes.getRecipesFor(RecipeType.CRAFTING, input, level)) {
                if (!match.id().getNamespace().equals("groovy")) {
                    problems.add(holder.id() + " is also " + match.id());
                }
            }
            // Our recipe must also be the one the manager picks for the grid. An empty result
            // means the recipe does not match its own layout.
            Optional<RecipeHolder<CraftingRecipe>> chosen = recipes.getRecipeFor(RecipeType.CRAFTING, input, level);
            if (chosen.isEmpty() || !chosen.get().id().equals(holder.id())) {
                problems.add(holder.id() + " loses to "
                        + chosen.map(r -> r.id().toString()).orElse("nothing (it doesn't match its own grid)"));
            }
        }
        // Without this check, a pack with no groovy recipes loaded would pass with no problems
        // found.
        h.assertTrue(checked > 0, "the mod's crafting recipes are loaded");
        h.assertTrue(problems.isEmpty(), "recipe clashes: " + problems);
        h.succeed();
    }

    /** Lays a recipe's ingredients onto a 3x3 grid, using the first item each ingredient accepts. */
    private static CraftingInput gridFor(CraftingRecipe recipe) {
        NonNullList<Ingredient> ingredients = recipe.getIngredients();
        // Shapeless ingredients are laid row by row across the full width of 3. Any other recipe
        // kind gets width 0 and is skipped.
        int width = recipe instanceof ShapedRecipe shaped ? shaped.getWidth()
                : recipe instanceof ShapelessRecipe ? 3 : 0;
        // More than 9 ingredients cannot fit on a 3x3 grid.
        if (width == 0 || ingredients.isEmpty() || ingredients.size() > 9) {
            return null;
        }
        List<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        for (int i = 0; i < ingredients.size(); i++) {
            ItemStack[] options = ingredients.get(i).getItems();
            if (options.length == 0) {
                continue; // an empty slot in a shaped pattern
            }
            // A shaped pattern is placed in the top-left corner. For example, with width 2,
            // ingredient 3 lands at row 1, column 1, which is slot 4.
            grid.set((i / width) * 3 + (i % width), options[0].copy());
        }
        return CraftingInput.of(3, 3, grid);
    }
}
