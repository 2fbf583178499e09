// Stand-in for Minecraft's ApplyExplosionDecay, which is not served here: a blast thins the stack. The
// stand-in has no explosions, so no roll comes from one and the stack stays whole.
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public final class ApplyExplosionDecay extends LootItemConditionalFunction {
    static final MapCodec<ApplyExplosionDecay> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            conditionsField().forGetter(ApplyExplosionDecay::conditions)).apply(i, ApplyExplosionDecay::new));

    private ApplyExplosionDecay(List<LootItemCondition> conditions) {
        super(conditions);
    }

    public static LootItemConditionalFunction.Builder explosionDecay() {
        return new LootItemConditionalFunction.Builder(ApplyExplosionDecay::new);
    }

    @Override
    protected ItemStack run(ItemStack stack, LootContext context) {
        // Returns the stack whole, whereas Minecraft keeps each item with chance one over the
        // explosion radius when the context has one.
        return stack;
    }

    @Override
    public String type() {
        return "minecraft:explosion_decay";
    }
}
