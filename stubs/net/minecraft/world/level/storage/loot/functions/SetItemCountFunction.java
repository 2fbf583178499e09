// Stand-in for Minecraft's SetItemCountFunction, which is not served here: sets the stack's count.
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

public final class SetItemCountFunction extends LootItemConditionalFunction {
    static final MapCodec<SetItemCountFunction> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            conditionsField().forGetter(SetItemCountFunction::conditions),
            ConstantValue.CODEC.fieldOf("count").forGetter(f -> f.value))
            .apply(i, SetItemCountFunction::new));
    private final ConstantValue value;

    private SetItemCountFunction(List<LootItemCondition> conditions, ConstantValue value) {
        super(conditions);
        this.value = value;
    }

    /**
     * Takes only a constant and has no add form, unlike Minecraft's setCount, which takes any
     * number provider and can add to the current count.
     */
    public static LootItemConditionalFunction.Builder setCount(ConstantValue count) {
        return new LootItemConditionalFunction.Builder(conditions -> new SetItemCountFunction(conditions, count));
    }

    @Override
    protected ItemStack run(ItemStack stack, LootContext context) {
        stack.setCount((int) value.value());
        return stack;
    }

    @Override
    public String type() {
        return "minecraft:set_count";
    }
}
