// Stand-in for Minecraft's RecipeManager, which is not served here: the recipes read from data/*/recipe/ whose
// conditions pass (special ones made by their serializer, shaped and shapeless ones kept as their type and
// ingredients only), looked up by id and by type and input.
package net.minecraft.world.item.crafting;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.conditions.ICondition;

public class RecipeManager extends SimpleJsonResourceReloadListener {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    public RecipeManager() {
        super(new Gson(), "recipe");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        recipes.clear();
        files.forEach((id, json) -> {
            Recipe<?> recipe = ICondition.conditionsMatched(JsonOps.INSTANCE, json) ? read(json.getAsJsonObject()) : null;
            if (recipe != null) {
                recipes.add(new RecipeHolder<>(id, recipe));
            }
        });
    }

    private static Recipe<?> read(JsonObject json) {
        String type = json.get("type").getAsString();
        if (BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.parse(type)) instanceof SimpleCraftingRecipeSerializer<?> s) {
            return s.create(CraftingBookCategory.valueOf(json.get("category").getAsString().toUpperCase(Locale.ROOT)));
        }
        NonNullList<Ingredient> ingredients = NonNullList.create();
        if (type.equals("minecraft:crafting_shaped")) {
            JsonObject key = json.getAsJsonObject("key");
            json.getAsJsonArray("pattern").forEach(row -> row.getAsString().chars().forEach(c -> ingredients.add(
                    c == ' ' ? Ingredient.EMPTY : ingredient(key.get(Character.toString(c))))));
        } else if (type.equals("minecraft:crafting_shapeless")) {
            json.getAsJsonArray("ingredients").forEach(i -> ingredients.add(ingredient(i)));
        } else {
            return null;
        }
        return new Read(ingredients);
    }

    private static Ingredient ingredient(JsonElement json) {
        return Ingredient.CODEC.parse(JsonOps.INSTANCE, json).result().orElseThrow();
    }

    /** A shaped or shapeless recipe as read; crafting with it is not served here. */
    private record Read(NonNullList<Ingredient> getIngredients) implements CraftingRecipe {
        @Override
        public boolean matches(CraftingInput input, Level level) {
            return false;
        }

        @Override
        public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
            return ItemStack.EMPTY;
        }

        @Override
        public boolean canCraftInDimensions(int width, int height) {
            return false;
        }

        @Override
        public ItemStack getResultItem(HolderLookup.Provider registries) {
            return ItemStack.EMPTY;
        }

        @Override
        public RecipeSerializer<?> getSerializer() {
            return null;
        }
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return recipes;
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return recipes.stream().filter(r -> r.id().equals(id)).findFirst();
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        return recipes.stream().filter(r -> r.value().getType() == type).map(r -> (RecipeHolder<T>) r).toList();
    }

    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getRecipesFor(RecipeType<T> type, I input, Level level) {
        return getAllRecipesFor(type).stream().filter(r -> r.value().matches(input, level)).toList();
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        return getRecipesFor(type, input, level).stream().findFirst();
    }
}
