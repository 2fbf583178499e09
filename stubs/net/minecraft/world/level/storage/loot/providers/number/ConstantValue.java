// Stand-in for Minecraft's ConstantValue, which is not served here: a fixed number, written as the number.
package net.minecraft.world.level.storage.loot.providers.number;

import com.mojang.serialization.Codec;

/**
 * Implements no NumberProvider, unlike Minecraft's.
 */
public record ConstantValue(float value) {
    public static final Codec<ConstantValue> CODEC = Codec.FLOAT.xmap(ConstantValue::new, ConstantValue::value);

    public static ConstantValue exactly(float value) {
        return new ConstantValue(value);
    }
}
