// Stand-in for Minecraft's LootItemConditionalFunction, which is not served here: a function that runs only
// when all its conditions pass, and its builder.
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public abstract class LootItemConditionalFunction implements LootItemFunction {
    protected final List<LootItemCondition> predicates;

    protected LootItemConditionalFunction(List<LootItemCondition> predicates) {
        this.predicates = predicates;
    }

    static MapCodec<List<LootItemCondition>> conditionsField() {
        return LootItemCondition.CODEC.listOf().optionalFieldOf("conditions", List.of());
    }

    List<LootItemCondition> conditions() {
        return predicates;
    }

    @Override
    public final ItemStack apply(ItemStack stack, LootContext context) {
        return predicates.stream().allMatch(p -> p.test(context)) ? run(stack, context) : stack;
    }

    protected abstract ItemStack run(ItemStack stack, LootContext context);

    public static class Builder implements LootItemFunction.Builder {
        private final Function<List<LootItemCondition>, LootItemFunction> factory;
        private final List<LootItemCondition> conditions = new ArrayList<>();

        Builder(Function<List<LootItemCondition>, LootItemFunction> factory) {
            this.factory = factory;
        }

        public Builder when(LootItemCondition.Builder condition) {
            conditions.add(condition.build());
            return this;
        }

        @Override
        public LootItemFunction build() {
            return factory.apply(List.copyOf(conditions));
        }
    }
}
