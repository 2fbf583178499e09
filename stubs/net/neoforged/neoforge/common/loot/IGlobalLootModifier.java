// Stand-in for NeoForge's IGlobalLootModifier, which is not served here: the modifier shape.
package net.neoforged.neoforge.common.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public interface IGlobalLootModifier {
    /** Plain: loot conditions are not read from data here, so decoding them fails. */
    Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = Codec.STRING.comapFlatMap(
            s -> DataResult.<LootItemCondition[]>error(() -> "loot conditions are not read here"),
            conditions -> "");

    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    MapCodec<? extends IGlobalLootModifier> codec();
}
