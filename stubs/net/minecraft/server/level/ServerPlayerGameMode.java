// Stand-in for Minecraft's ServerPlayerGameMode, which is not served here: a player's break of a block, in
// the game's order.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** The block is told, removed and destroyed; outside creative it then drops its loot. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        Block block = state.getBlock();
        BlockState broken = block.playerWillDestroy(level, pos, state, player);
        boolean removed = level.removeBlock(pos, false);
        if (removed) {
            block.destroy(level, pos, broken);
            if (!player.isCreative()) {
                // Drops come without the game's break event, correct-tool check or wear on the
                // held item.
                block.playerDestroy(level, player, pos, broken, blockEntity, player.getMainHandItem().copy());
            }
        }
        return removed;
    }
}
