// Stand-in for Minecraft's RecipeOutput, which is not served here: takes each saved recipe, as the plain
// JSON its builder composed, with the conditions attached to it.
package net.minecraft.data.recipes;

import com.google.gson.JsonObject;

import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.conditions.ICondition;

public interface RecipeOutput {
    /**
     * Takes the recipe as JSON here, where Minecraft's takes a Recipe and its advancement.
     */
    void accept(ResourceLocation id, JsonObject recipe, ICondition... conditions);

    default RecipeOutput withConditions(ICondition... conditions) {
        return (id, recipe, more) -> accept(id, recipe,
                Stream.concat(Stream.of(conditions), Stream.of(more)).toArray(ICondition[]::new));
    }
}
