// Stand-in for NeoForge's VariantBlockStateBuilder, which is not served here: asks for the models of every
// state, so the ones named are checked; no block state file is written.
package net.neoforged.neoforge.client.model.generators;

import java.util.function.Function;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class VariantBlockStateBuilder {
    private final Block owner;

    VariantBlockStateBuilder(Block owner) {
        this.owner = owner;
    }

    public VariantBlockStateBuilder forAllStates(Function<BlockState, ConfiguredModel[]> mapper) {
        owner.getStateDefinition().getPossibleStates().forEach(mapper::apply);
        return this;
    }

    public VariantBlockStateBuilder forAllStatesExcept(Function<BlockState, ConfiguredModel[]> mapper,
                                                       Property<?>... ignored) {
        return forAllStates(mapper);
    }
}
