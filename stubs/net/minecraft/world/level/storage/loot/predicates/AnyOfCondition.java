// Stand-in for Minecraft's AnyOfCondition, which is not served here: passes when any of its terms does.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.level.storage.loot.LootContext;

/**
 * Passes when any term's test passes, checked in list order; type() returns a fixed id string,
 * where Minecraft's conditions report a registered condition type.
 */
public record AnyOfCondition(List<LootItemCondition> terms) implements LootItemCondition {
    static final MapCodec<AnyOfCondition> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            LootItemCondition.CODEC.listOf().fieldOf("terms").forGetter(AnyOfCondition::terms)).apply(i, AnyOfCondition::new));

    public static LootItemCondition.Builder anyOf(LootItemCondition.Builder... terms) {
        return () -> new AnyOfCondition(Arrays.stream(terms).map(LootItemCondition.Builder::build).toList());
    }

    @Override
    public boolean test(LootContext context) {
        return terms.stream().anyMatch(term -> term.test(context));
    }

    @Override
    public String type() {
        return "minecraft:any_of";
    }
}
