// Stand-in for Minecraft's RecipeManager, which is not served here: the recipes read from data/*/recipe/ whose
// conditions pass (special ones made by their serializer, shaped and shapeless ones read into ShapedRecipe and
// ShapelessRecipe), looked up by id and by type and the input they match.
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
        JsonObject out = json.getAsJsonObject("result");
        // Only the id and count are read from the result, while the game's result codec also reads
        // components.
        ItemStack result = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(out.get("id").getAsString())),
                out.has("count") ? out.get("count").getAsInt() : 1);
        if (type.equals("minecraft:crafting_shaped")) {
            // The pattern as the game reads it: empty rows and columns around it are cut off.
            List<String> rows = new ArrayList<>();
            json.getAsJsonArray("pattern").forEach(row -> rows.add(row.getAsString()));
            while (rows.getFirst().isBlank()) {
                rows.removeFirst();
            }
            while (rows.getLast().isBlank()) {
                rows.removeLast();
            }
            int left = rows.stream().mapToInt(r -> r.length() - r.stripLeading().length()).min().orElseThrow();
            int right = rows.stream().mapToInt(r -> r.stripTrailing().length()).max().orElseThrow();
            JsonObject key = json.getAsJsonObject("key");
            rows.forEach(row -> row.substring(left, right).chars().forEach(c -> ingredients.add(
                    c == ' ' ? Ingredient.EMPTY : ingredient(key.get(Character.toString(c))))));
            return new ShapedRecipe(right - left, rows.size(), ingredients, result);
        }
        if (type.equals("minecraft:crafting_shapeless")) {
            json.getAsJsonArray("ingredients").forEach(i -> ingredients.add(ingredient(i)));
            return new ShapelessRecipe(ingredients, result);
        }
        // Any other recipe type gives null and is left out, where the game decodes every type
        // through its registered serializer.
        return null;
    }

    private static Ingredient ingredient(JsonElement json) {
        // An ingredient that fails to parse throws here and ends the whole reload, where the game
        // logs that recipe and skips it.
        return Ingredient.CODEC.parse(JsonOps.INSTANCE, json).result().orElseThrow();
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
