// Stand-in for Minecraft's Ingredient, which is not served here: the stacks a recipe slot accepts.
package net.minecraft.world.item.crafting;

import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.world.item.ItemStack;

public class Ingredient {
    public static final Ingredient EMPTY = new Ingredient(List.of());
    public static final Codec<Ingredient> CODEC = Codec.STRING.listOf().xmap(ids -> EMPTY, i -> List.of());

    private final List<ItemStack> items;

    private Ingredient(List<ItemStack> items) {
        this.items = items;
    }

    public ItemStack[] getItems() {
        return items.toArray(ItemStack[]::new);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public boolean hasNoItems() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }
}
