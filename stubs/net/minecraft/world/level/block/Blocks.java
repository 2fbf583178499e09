// Stand-in for Minecraft's Blocks, which is not served here: the vanilla blocks this mod names.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().replaceable()) {
        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return Shapes.empty();
        }
    });
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F, 6F)));
    /**
     * A plain block that reports a still water source; unlike vanilla's liquid block, it never
     * flows, spreads or drains.
     */
    public static final Block WATER = register("water", new Block(Properties.of().replaceable().strength(100F)) {
        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return Shapes.empty();
        }

        @Override
        protected FluidState getFluidState(BlockState state) {
            return Fluids.WATER.getSource(false);
        }
    });
    /**
     * A fixed centre post four pixels wide; vanilla fences add arms toward their neighbours, but
     * this one never connects.
     */
    public static final Block OAK_FENCE = register("oak_fence", new Block(Properties.of().strength(2F, 3F).noOcclusion()) {
        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return box(6, 0, 6, 10, 16, 10);
        }
    });
    /**
     * A plain block with no block entity and no inventory, unlike vanilla's chest.
     */
    public static final Block CHEST = register("chest", new Block(Properties.of().strength(2.5F).noOcclusion()));
    public static final Block HOPPER = register("hopper", new HopperBlock(Properties.of().strength(3F, 4.8F).noOcclusion()));
    public static final Block COMPARATOR = register("comparator", new ComparatorBlock(Properties.of().noOcclusion()));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(Properties.of().strength(5F, 6F)) {
        @Override
        protected boolean isSignalSource(BlockState state) {
            return true;
        }

        @Override
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            return 15;
        }
    });
    public static final Block REDSTONE_LAMP = register("redstone_lamp", new RedstoneLampBlock(Properties.of().strength(0.3F)
            .lightLevel(s -> s.getValue(RedstoneLampBlock.LIT) ? 15 : 0)));

    private Blocks() {
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
