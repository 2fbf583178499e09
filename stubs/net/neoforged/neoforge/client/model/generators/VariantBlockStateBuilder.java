// Stand-in for NeoForge's VariantBlockStateBuilder, which is not served here: no block state file is written.
package net.neoforged.neoforge.client.model.generators;

import java.util.function.Function;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class VariantBlockStateBuilder {
    public VariantBlockStateBuilder forAllStates(Function<BlockState, ConfiguredModel[]> mapper) {
        return this;
    }

    public VariantBlockStateBuilder forAllStatesExcept(Function<BlockState, ConfiguredModel[]> mapper,
                                                       Property<?>... ignored) {
        return this;
    }
}
