// Stand-in for Minecraft's LootItemCondition, which is not served here: a test on the loot context, written
// and read by its type id ("condition") as the game's loot data has it.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.function.Predicate;

import net.minecraft.world.level.storage.loot.LootContext;
import net.neoforged.neoforge.common.loot.LootTableIdCondition;

public interface LootItemCondition extends Predicate<LootContext> {
    /** The condition types this mod's data uses. */
    Codec<LootItemCondition> CODEC = Codec.STRING.dispatch("condition", LootItemCondition::type,
            type -> switch (type) {
                case "minecraft:any_of" -> AnyOfCondition.CODEC;
                case "minecraft:random_chance" -> LootItemRandomChanceCondition.CODEC;
                case "minecraft:block_state_property" -> LootItemBlockStatePropertyCondition.CODEC;
                case "minecraft:survives_explosion" -> ExplosionCondition.CODEC;
                case "neoforge:loot_table_id" -> LootTableIdCondition.CODEC;
                // Minecraft reads many more condition types, while here any other id gets null.
                default -> null;
            });

    /** The type id the condition is written with. */
    String type();

    @FunctionalInterface
    interface Builder {
        LootItemCondition build();
    }
}
