// Stand-in for Minecraft's LootItem, which is not served here: a pool entry of one item, the only entry
// type this mod's tables use ("minecraft:item").
package net.minecraft.world.level.storage.loot.entries;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/**
 * A plain record with only item, conditions and functions, unlike Minecraft's LootItem, which
 * extends LootPoolSingletonContainer and also carries a weight and quality.
 */
public record LootItem(Item item, List<LootItemCondition> conditions, List<LootItemFunction> functions) {
    private static final MapCodec<LootItem> ITEM = RecordCodecBuilder.mapCodec(i -> i.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("name").forGetter(LootItem::item),
            LootItemCondition.CODEC.listOf().optionalFieldOf("conditions", List.of()).forGetter(LootItem::conditions),
            LootItemFunction.CODEC.listOf().optionalFieldOf("functions", List.of()).forGetter(LootItem::functions))
            .apply(i, LootItem::new));
    /** A pool entry by its type id. */
    public static final Codec<LootItem> CODEC = Codec.STRING.dispatch("type", e -> "minecraft:item",
            type -> type.equals("minecraft:item") ? ITEM : null);

    public static LootPoolSingletonContainer.Builder lootTableItem(ItemLike item) {
        return new LootPoolSingletonContainer.Builder(item.asItem());
    }

    /** Whether the entry's conditions pass. */
    public boolean canRun(LootContext context) {
        return conditions.stream().allMatch(c -> c.test(context));
    }

    /** The item, through the functions in order. */
    public ItemStack createItemStack(LootContext context) {
        ItemStack stack = new ItemStack(item);
        for (LootItemFunction function : functions) {
            stack = function.apply(stack, context);
        }
        return stack;
    }
}
