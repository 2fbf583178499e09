// Stand-in for Minecraft's BlockEntityType, which is not served here: the members this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ComparatorBlockEntity> COMPARATOR =
            Builder.<ComparatorBlockEntity>of(ComparatorBlockEntity::new, Blocks.COMPARATOR).build(null);
    public static final BlockEntityType<HopperBlockEntity> HOPPER =
            Builder.<HopperBlockEntity>of(HopperBlockEntity::new, Blocks.HOPPER).build(null);
    private final Set<Block> validBlocks;

    private BlockEntityType(Set<Block> validBlocks) {
        this.validBlocks = validBlocks;
    }

    public boolean isValid(BlockState state) {
        return validBlocks.contains(state.getBlock());
    }

    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }

    public static final class Builder<T extends BlockEntity> {
        private final Set<Block> validBlocks;

        private Builder(Set<Block> validBlocks) {
            this.validBlocks = validBlocks;
        }

        /**
         * The factory is dropped, so unlike vanilla, a type here cannot create its block entity;
         * only the set of valid blocks is kept.
         */
        public static <T extends BlockEntity> Builder<T> of(BlockEntitySupplier<? extends T> factory, Block... blocks) {
            return new Builder<>(Set.of(blocks));
        }

        public BlockEntityType<T> build(Object dataType) {
            return new BlockEntityType<>(validBlocks);
        }
    }
}
