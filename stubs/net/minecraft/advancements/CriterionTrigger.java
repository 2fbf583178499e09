// Stand-in for Minecraft's CriterionTrigger, which is not served here: the members this mod calls; a
// criterion names the trigger by its registered id.
package net.minecraft.advancements;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.registries.BuiltInRegistries;

public interface CriterionTrigger<T> {
    Codec<T> codec();

    default Criterion<T> createCriterion(T instance) {
        return new Criterion<>(BuiltInRegistries.TRIGGER_TYPE.getKey(this),
                new Dynamic<>(JsonOps.INSTANCE, codec().encodeStart(JsonOps.INSTANCE, instance).result().orElseThrow()));
    }
}
