// Stand-in for Minecraft's ExplosionCondition, which is not served here: the drop survives the blast. The
// stand-in has no explosions, so no roll comes from one and the condition passes.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.storage.loot.LootContext;

public record ExplosionCondition() implements LootItemCondition {
    static final MapCodec<ExplosionCondition> CODEC = MapCodec.unit(new ExplosionCondition());

    public static LootItemCondition.Builder survivesExplosion() {
        return ExplosionCondition::new;
    }

    @Override
    public boolean test(LootContext context) {
        // Always passes, whereas Minecraft passes with chance one over the explosion radius when
        // one is given.
        return true;
    }

    @Override
    public String type() {
        return "minecraft:survives_explosion";
    }
}
