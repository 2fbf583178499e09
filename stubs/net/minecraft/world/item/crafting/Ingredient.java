// Stand-in for Minecraft's Ingredient, which is not served here: the stacks a recipe slot accepts, read as
// {"item": id} or {"tag": id}.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;

public class Ingredient {
    public static final Ingredient EMPTY = new Ingredient(Optional.empty(), Optional.empty());
    private static final Codec<ResourceLocation> ID = Codec.STRING.xmap(ResourceLocation::parse, ResourceLocation::toString);
    /**
     * Reads one object only; the game's also takes an array of alternatives and rejects an object
     * naming both an item and a tag, where here the tag wins.
     */
    public static final Codec<Ingredient> CODEC = RecordCodecBuilder.create(i -> i.group(
            ID.optionalFieldOf("item").forGetter(in -> in.item),
            ID.optionalFieldOf("tag").forGetter(in -> in.tag)).apply(i, Ingredient::new));

    private final Optional<ResourceLocation> item;
    private final Optional<ResourceLocation> tag;

    private Ingredient(Optional<ResourceLocation> item, Optional<ResourceLocation> tag) {
        this.item = item;
        this.tag = tag;
    }

    public ItemStack[] getItems() {
        return tag.map(t -> BuiltInRegistries.ITEM.keySet().stream().map(BuiltInRegistries.ITEM::get)
                        .filter(i -> BuiltInRegistries.ITEM.isInTag(TagKey.create(Registries.ITEM, t), i)))
                .orElseGet(() -> item.map(BuiltInRegistries.ITEM::get).stream())
                .map(ItemStack::new).toArray(ItemStack[]::new);
    }

    /** Whether the stack fits this slot: an empty ingredient takes only an empty slot. */
    public boolean test(ItemStack stack) {
        return isEmpty() ? stack.isEmpty()
                : !stack.isEmpty() && Arrays.stream(getItems()).anyMatch(s -> stack.is(s.getItem()));
    }

    public boolean isEmpty() {
        return item.isEmpty() && tag.isEmpty();
    }

    public boolean hasNoItems() {
        return Arrays.stream(getItems()).allMatch(ItemStack::isEmpty);
    }
}
