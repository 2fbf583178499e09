/*
 * Gives JEI info pages for the mod's items and hides some items from JEI's ingredient list, both
 * driven by GroovyInfo. Each GroovyInfo page becomes one info entry: its translation keys turn
 * into text components, and its items become stacks that all share that text. Once the runtime is
 * up, the stacks GroovyInfo lists as hidden are removed.
 */
package de.pelderix.groovy.compat.jei;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.compat.GroovyInfo;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * What the mod is for, separate from any crafting recipe ({@link GroovyInfo} has the texts).
 */
@JeiPlugin
public class GroovyJeiPlugin implements IModPlugin {
    @Override
    public ResourceLocation getPluginUid() {
        return Groovy.id("jei");
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        for (GroovyInfo.Page page : GroovyInfo.pages()) {
            // Keys keep their order, so the page text reads in the order GroovyInfo lists them.
            Component[] text = page.keys().stream().map(Component::translatable)
                    .toArray(Component[]::new);
            registration.addIngredientInfo(
                    page.items().stream().map(ItemStack::new).toList(),
                    VanillaTypes.ITEM_STACK, text);
        }
    }

    /** Removes the hidden ingredients from the list. */
    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        List<ItemStack> hidden = GroovyInfo.hidden();
        // An empty list skips the removal call entirely.
        if (!hidden.isEmpty()) {
            runtime.getIngredientManager().removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK,
                    hidden);
        }
    }
}
