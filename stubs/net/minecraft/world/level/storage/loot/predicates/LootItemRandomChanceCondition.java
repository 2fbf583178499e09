// Stand-in for Minecraft's LootItemRandomChanceCondition, which is not served here: passes with its
// chance, rolled on the context's random.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.storage.loot.LootContext;

/**
 * Passes when a float drawn from the context's random is below the chance, so 0.25 passes about a
 * quarter of rolls; type() returns a fixed id string.
 */
public record LootItemRandomChanceCondition(float chance) implements LootItemCondition {
    static final MapCodec<LootItemRandomChanceCondition> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.FLOAT.fieldOf("chance").forGetter(LootItemRandomChanceCondition::chance))
            .apply(i, LootItemRandomChanceCondition::new));

    public static LootItemCondition.Builder randomChance(float chance) {
        return () -> new LootItemRandomChanceCondition(chance);
    }

    @Override
    public boolean test(LootContext context) {
        return context.getRandom().nextFloat() < chance;
    }

    @Override
    public String type() {
        return "minecraft:random_chance";
    }
}
