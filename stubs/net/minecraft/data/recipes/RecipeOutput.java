// Stand-in for Minecraft's RecipeOutput, which is not served here: recipes saved into it are not kept.
package net.minecraft.data.recipes;

import net.neoforged.neoforge.common.conditions.ICondition;

public interface RecipeOutput {
    default RecipeOutput withConditions(ICondition... conditions) {
        return this;
    }
}
