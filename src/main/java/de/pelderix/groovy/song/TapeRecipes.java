/*
 * Keeps a deferred register for recipe serializers under the groovy namespace, with one entry for
 * the tape copy recipe; that entry only becomes available after init has attached the register to
 * the mod event bus.
 */
package de.pelderix.groovy.song;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the mod's recipe serializers. */
public final class TapeRecipes {

    private TapeRecipes() {}

    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS = DeferredRegister.create(Registries.RECIPE_SERIALIZER, "groovy");

    /**
     * Each serializer builds its TapeCopyRecipe through the constructor reference.
     */
    public static final DeferredHolder<RecipeSerializer<?>, SimpleCraftingRecipeSerializer<TapeCopyRecipe>> TAPE_COPY = SERIALIZERS.register("tape_copy", () -> new SimpleCraftingRecipeSerializer<>(TapeCopyRecipe::new));

    public static void init(final IEventBus modBus) {
        SERIALIZERS.register(modBus);
    }
}
