// Stand-in for Minecraft's LevelAccessor, which is not served here: the members this mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelTickAccess;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    LevelTickAccess<Block> getBlockTicks();

    long getGameTime();

    RandomSource getRandom();

    @Nullable
    MinecraftServer getServer();

    /**
     * Fluid ticks are dropped here, where the game schedules them like block ticks.
     */
    default void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
    }

    default void scheduleTick(BlockPos pos, Block block, int delay) {
        getBlockTicks().schedule(pos, block, getGameTime() + delay);
    }
}
