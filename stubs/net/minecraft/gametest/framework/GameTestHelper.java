// Stand-in for Minecraft's GameTestHelper, which is not served here: signatures only, as gametests need the
// game's test server.
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class GameTestHelper {
    private GameTestHelper() {
    }

    public ServerLevel getLevel() {
        throw new UnsupportedOperationException();
    }

    public BlockPos absolutePos(BlockPos relative) {
        throw new UnsupportedOperationException();
    }

    public BlockState getBlockState(BlockPos pos) {
        throw new UnsupportedOperationException();
    }

    public <T extends BlockEntity> T getBlockEntity(BlockPos pos) {
        throw new UnsupportedOperationException();
    }

    public void setBlock(BlockPos pos, Block block) {
        throw new UnsupportedOperationException();
    }

    public void setBlock(BlockPos pos, BlockState state) {
        throw new UnsupportedOperationException();
    }

    public void destroyBlock(BlockPos pos) {
        throw new UnsupportedOperationException();
    }

    public void useBlock(BlockPos pos, Player player) {
        throw new UnsupportedOperationException();
    }

    public Player makeMockPlayer(GameType type) {
        throw new UnsupportedOperationException();
    }

    public ServerPlayer makeMockServerPlayerInLevel() {
        throw new UnsupportedOperationException();
    }

    public void assertTrue(boolean condition, String message) {
        throw new UnsupportedOperationException();
    }

    public void assertFalse(boolean condition, String message) {
        throw new UnsupportedOperationException();
    }

    public <N> void assertValueEqual(N expected, N actual, String name) {
        throw new UnsupportedOperationException();
    }

    public void assertBlockPresent(Block block, BlockPos pos) {
        throw new UnsupportedOperationException();
    }

    public void assertBlockNotPresent(Block block, BlockPos pos) {
        throw new UnsupportedOperationException();
    }

    public <T extends Comparable<T>> void assertBlockProperty(BlockPos pos, Property<T> property, T value) {
        throw new UnsupportedOperationException();
    }

    public void fail(String message) {
        throw new UnsupportedOperationException();
    }

    public void succeed() {
        throw new UnsupportedOperationException();
    }

    public void succeedWhen(Runnable check) {
        throw new UnsupportedOperationException();
    }

    public void runAfterDelay(long ticks, Runnable task) {
        throw new UnsupportedOperationException();
    }

    public GameTestSequence startSequence() {
        throw new UnsupportedOperationException();
    }
}
