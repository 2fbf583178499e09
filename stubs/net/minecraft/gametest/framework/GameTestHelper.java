// Stand-in for Minecraft's GameTestHelper, which is not served here: one game test's hold on its area of the
// level, with the members this mod's tests call, and its state for the host's runner (done, error, ticks).
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final int timeoutTicks;
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private final List<Long> delays = new ArrayList<>();
    private final List<Runnable> delayed = new ArrayList<>();
    private long tick;
    private boolean done;
    @Nullable
    private Throwable error;
    /** The last failure of a check that is retried, told when the test times out. */
    @Nullable
    GameTestAssertException lastWait;

    /** A test whose area starts at origin (its template's corner) in level, failed after timeoutTicks. */
    public GameTestHelper(ServerLevel level, BlockPos origin, int timeoutTicks) {
        this.level = level;
        this.origin = origin;
        this.timeoutTicks = timeoutTicks;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos absolutePos(BlockPos relative) {
        // Only adds the offset. Minecraft's helper also turns the position by the test's rotation
        // about the area's origin.
        return origin.offset(relative.getX(), relative.getY(), relative.getZ());
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(absolutePos(pos));
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T getBlockEntity(BlockPos pos) {
        return (T) level.getBlockEntity(absolutePos(pos));
    }

    public void setBlock(BlockPos pos, Block block) {
        setBlock(pos, block.defaultBlockState());
    }

    public void setBlock(BlockPos pos, BlockState state) {
        level.setBlock(absolutePos(pos), state, Block.UPDATE_ALL);
    }

    public void destroyBlock(BlockPos pos) {
        level.destroyBlock(absolutePos(pos), false);
    }

    /** A click on the block's north face with the main hand: the block's use with the item, else the block's own use, else the item's. */
    public void useBlock(BlockPos pos, Player player) {
        BlockPos at = absolutePos(pos);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at), Direction.NORTH, at, true);
        BlockState state = level.getBlockState(at);
        ItemInteractionResult result = state.useItemOn(player.getMainHandItem(), level, player, InteractionHand.MAIN_HAND, hit);
        if (result.consumesAction()) {
            return;
        }
        if (result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                && state.useWithoutItem(level, player, hit).consumesAction()) {
            return;
        }
        if (!player.getMainHandItem().isEmpty()) {
            player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        }
    }

    /** A player at the area's corner, in this level but not added to it. */
    public Player makeMockPlayer(GameType type) {
        return new Player(level, origin, 0, new GameProfile(UUID.randomUUID(), "test-mock-player")) {
            {
                gameType = type;
            }
        };
    }

    /** A server player with a connection, joined to the server's players and the level at the area's corner. */
    public ServerPlayer makeMockServerPlayerInLevel() {
        ServerPlayer player = new ServerPlayer(level.getServer(), level,
                new GameProfile(UUID.randomUUID(), "test-mock-player"), ClientInformation.createDefault());
        player.connection = new ServerGamePacketListenerImpl();
        player.moveTo(origin.getX() + 0.5, origin.getY(), origin.getZ() + 0.5);
        level.getServer().getPlayerList().getPlayers().add(player);
        level.addFreshEntity(player);
        return player;
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    public void assertFalse(boolean condition, String message) {
        assertTrue(!condition, message);
    }

    /** The value first, then what it should be, as this mod's tests pass them. */
    public <N> void assertValueEqual(N actual, N expected, String name) {
        assertTrue(Objects.equals(actual, expected), name + ": expected " + expected + ", got " + actual);
    }

    public void assertBlockPresent(Block block, BlockPos pos) {
        BlockState state = getBlockState(pos);
        assertTrue(state.is(block), "Expected " + block + " at " + absolutePos(pos) + ", got " + state);
    }

    public void assertBlockNotPresent(Block block, BlockPos pos) {
        assertFalse(getBlockState(pos).is(block), "Did not expect " + block + " at " + absolutePos(pos));
    }

    public <T extends Comparable<T>> void assertBlockProperty(BlockPos pos, Property<T> property, T value) {
        T actual = getBlockState(pos).getValue(property);
        assertTrue(actual.equals(value), "Expected " + property.getName() + " " + value + " at " + absolutePos(pos)
                + ", got " + actual);
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    public void succeed() {
        done = true;
    }

    /** Retries check each tick; the test succeeds once it passes. */
    public void succeedWhen(Runnable check) {
        startSequence().thenWaitUntil(check).thenSucceed();
    }

    public void runAfterDelay(long ticks, Runnable task) {
        delays.add(tick + ticks);
        delayed.add(task);
    }

    public GameTestSequence startSequence() {
        GameTestSequence sequence = new GameTestSequence(this);
        sequences.add(sequence);
        return sequence;
    }

    /**
     * The runner's tick for this test, after the server's (the first in the tick the test starts): due delayed
     * tasks, each sequence's step, then the timeout.
     */
    public void tick() {
        try {
            for (int i = 0; i < delayed.size() && !done; i++) {
                if (delays.get(i) <= tick) {
                    delays.remove(i);
                    delayed.remove(i--).run();
                }
            }
            for (GameTestSequence sequence : List.copyOf(sequences)) {
                if (!done) {
                    sequence.tick();
                }
            }
        } catch (Throwable e) {
            fail(e);
        }
        if (++tick >= timeoutTicks) {
            fail(new GameTestAssertException("timed out after " + timeoutTicks + " ticks"
                    + (lastWait == null ? "" : ": " + lastWait.getMessage())));
        }
    }

    /** Ends the test as failed with e (the first failure stands). */
    public void fail(Throwable e) {
        if (!done) {
            error = e;
            done = true;
        }
    }

    public boolean isDone() {
        return done;
    }

    /** Why the test failed, or null when it passed or runs on. */
    @Nullable
    public Throwable getError() {
        return error;
    }
}
