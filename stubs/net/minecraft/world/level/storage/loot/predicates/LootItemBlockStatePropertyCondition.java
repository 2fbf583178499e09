// Stand-in for Minecraft's LootItemBlockStatePropertyCondition, which is not served here: passes when the
// context's block state is of the block and has the properties' values (by their written names).
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;

import net.minecraft.advancements.critereon.StatePropertiesPredicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * Properties match only exact string values, unlike Minecraft's StatePropertiesPredicate, which
 * also takes ranges.
 */
public record LootItemBlockStatePropertyCondition(Block block, Map<String, String> properties)
        implements LootItemCondition {
    static final MapCodec<LootItemBlockStatePropertyCondition> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BuiltInRegistries.BLOCK.byNameCodec().fieldOf("block").forGetter(LootItemBlockStatePropertyCondition::block),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("properties", Map.of())
                    .forGetter(LootItemBlockStatePropertyCondition::properties))
            .apply(i, LootItemBlockStatePropertyCondition::new));

    public static Builder hasBlockStateProperties(Block block) {
        return new Builder(block);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean test(LootContext context) {
        BlockState state = context.getParamOrNull(LootContextParams.BLOCK_STATE);
        if (state == null || !state.is(block)) {
            return false;
        }
        int matched = 0;
        for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) {
            String wanted = properties.get(e.getKey().getName());
            if (wanted != null) {
                if (!wanted.equals(((Property) e.getKey()).getName(e.getValue()))) {
                    return false;
                }
                matched++;
            }
        }
        return matched == properties.size();
    }

    @Override
    public String type() {
        return "minecraft:block_state_property";
    }

    public static class Builder implements LootItemCondition.Builder {
        private final Block block;
        private Map<String, String> properties = Map.of();

        Builder(Block block) {
            this.block = block;
        }

        public Builder setProperties(StatePropertiesPredicate.Builder properties) {
            this.properties = properties.build();
            return this;
        }

        @Override
        public LootItemCondition build() {
            return new LootItemBlockStatePropertyCondition(block, properties);
        }
    }
}
