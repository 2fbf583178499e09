// Stand-in for NeoForge's IGlobalLootModifier, which is not served here: the modifier shape, and its codecs:
// the loot conditions, and a modifier by the id its codec was registered under ("type").
package net.neoforged.neoforge.common.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public interface IGlobalLootModifier {
    Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = LootItemCondition.CODEC.listOf()
            .xmap(list -> list.toArray(LootItemCondition[]::new), List::of);
    Codec<IGlobalLootModifier> DIRECT_CODEC = ResourceLocation.CODEC.dispatch("type",
            modifier -> serializers().getKey(modifier.codec()), id -> serializers().get(id));

    @SuppressWarnings("unchecked")
    private static Registry<MapCodec<? extends IGlobalLootModifier>> serializers() {
        return (Registry<MapCodec<? extends IGlobalLootModifier>>) BuiltInRegistries.REGISTRY.get(
                NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS.location());
    }

    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    MapCodec<? extends IGlobalLootModifier> codec();
}
