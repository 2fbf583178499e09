// Stand-in for Minecraft's LootItemFunction, which is not served here: a change to a rolled stack, written
// and read by its type id ("function") as the game's loot data has it.
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.Codec;

import java.util.function.BiFunction;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemFunction extends BiFunction<ItemStack, LootContext, ItemStack> {
    /** The function types this mod's data uses. */
    Codec<LootItemFunction> CODEC = Codec.STRING.dispatch("function", LootItemFunction::type,
            type -> switch (type) {
                case "minecraft:set_count" -> SetItemCountFunction.CODEC;
                case "minecraft:explosion_decay" -> ApplyExplosionDecay.CODEC;
                // Minecraft reads many more function types, while here any other id gets null.
                default -> null;
            });

    /** The type id the function is written with. */
    String type();

    @FunctionalInterface
    interface Builder {
        LootItemFunction build();
    }
}
