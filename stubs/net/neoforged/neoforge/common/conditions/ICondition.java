// Stand-in for NeoForge's ICondition, which is not served here: the condition shape this mod implements.
package net.neoforged.neoforge.common.conditions;

import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public interface ICondition {
    boolean test(IContext context);

    MapCodec<? extends ICondition> codec();

    /** A data file's "neoforge:conditions", each decoded by its registered codec; a type not registered fails. */
    @SuppressWarnings("unchecked")
    static <T> boolean conditionsMatched(DynamicOps<T> ops, T element) {
        T list = ops.getMap(element).result().map(m -> m.get("neoforge:conditions")).orElse(null);
        Registry<MapCodec<? extends ICondition>> codecs = (Registry<MapCodec<? extends ICondition>>)
                BuiltInRegistries.REGISTRY.get(NeoForgeRegistries.Keys.CONDITION_CODECS.location());
        return list == null || ops.getStream(list).result().orElseThrow().allMatch(c -> {
            MapLike<T> map = ops.getMap(c).result().orElseThrow();
            MapCodec<? extends ICondition> codec = codecs.get(ResourceLocation.parse(
                    ops.getStringValue(map.get("type")).result().orElseThrow()));
            return codec != null && codec.decode(ops, map).result().map(x -> x.test(new IContext() { })).orElse(false);
        });
    }

    /**
     * This IContext has no members in this stub, unlike NeoForge's, which lets a condition read
     * the loaded tags.
     */
    interface IContext {
    }
}
