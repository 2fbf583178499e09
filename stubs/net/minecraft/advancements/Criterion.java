// Stand-in for Minecraft's Criterion, which is not served here: a trigger's id and its conditions, kept as
// data ({"trigger": id, "conditions": {...}}).
package net.minecraft.advancements;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceLocation;

public record Criterion<T>(ResourceLocation trigger, Dynamic<?> conditions) {
    /**
     * Conditions stay raw, unchecked data, while Minecraft's codec decodes them with the trigger's
     * own codec.
     */
    public static final Codec<Criterion<?>> CODEC = RecordCodecBuilder.<Criterion<?>>create(i -> i.group(
            ResourceLocation.CODEC.fieldOf("trigger").forGetter(Criterion::trigger),
            Codec.PASSTHROUGH.optionalFieldOf("conditions", new Dynamic<>(JsonOps.INSTANCE, new JsonObject()))
                    .forGetter(Criterion::conditions))
            .apply(i, Criterion::new));
}
