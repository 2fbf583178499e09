/*
 * Base for blocks lit by a nearby live station. Placing one registers its position with LiveNearby
 * and starts a tick that rechecks, re-registers and reschedules itself for as long as the block
 * stays; removing it unregisters it. A station's report and the poll both go through update, which
 * writes the state only when LIT actually changes. Subclasses supply the north-facing boxes, the
 * config switch and the tooltip key, and the constructor builds shapes for all four facings once.
 */
package de.pelderix.groovy.onair;

import de.pelderix.groovy.config.ServerConfig;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A block that is lit while a station nearby is live. A station tells the tracked tallies in the
 * tick it goes live or stops ({@link LiveNearby}); each tally also checks on its own every
 * {@code onAir.liveCheckTicks} as the fallback.
 */
public abstract class TallyBlock extends Block {

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    /**
     * One shape per horizontal facing, filled in by the constructor.
     */
    private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
    /**
     * Read at every update, not once.
     */
    private final BooleanSupplier enabled;
    private final String tooltip;

    /** boxes are {x1,y1,z1,x2,y2,z2} in pixels of the north-facing model. */
    protected TallyBlock(BlockBehaviour.Properties properties, int[][] boxes, BooleanSupplier enabled,
                         String tooltip) {
        super(properties);
        this.enabled = enabled;
        this.tooltip = tooltip;
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            VoxelShape shape = Shapes.empty();
            for (int[] b : boxes) {
                shape = Shapes.or(shape, turned(b, facing));
            }
            // optimize merges the boxes once here rather than on each getShape.
            shapes.put(facing, shape.optimize());
        }
        // New blocks face north and stay dark until the first check.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    /** North-facing box turned to the given facing, as the synthesizer turns its boxes. */
    private static VoxelShape turned(int[] b, Direction facing) {
        // Example: the box x 1 to 15, z 12 to 16 becomes x 1 to 15, z 0 to 4 facing south, and x
        // 12 to 16, z 1 to 15 facing west. Only horizontal facings are built, so default serves
        // north alone.
        int x1 = b[0], z1 = b[2], x2 = b[3], z2 = b[5];
        return switch (facing) {
            case SOUTH -> Block.box(16 - x2, b[1], 16 - z2, 16 - x1, b[4], 16 - z1);
            case WEST -> Block.box(z1, b[1], 16 - x2, z2, b[4], 16 - x1);
            case EAST -> Block.box(16 - z2, b[1], x1, 16 - z1, b[4], x2);
            default -> Block.box(x1, b[1], z1, x2, b[4], z2);
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror becomes the rotation that takes this facing to its mirrored one.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.get(state.getValue(FACING));
    }

    /**
     * Lights or darkens the tally. live is what a station just reported; when it is false, another
     * live station in range still keeps the tally lit. Switched off in the config, it stays dark.
     */
    void update(BlockState state, ServerLevel level, BlockPos pos, boolean live) {
        // The LiveNearby lookup runs only when the tally is enabled and the report is not live.
        boolean lit = enabled.getAsBoolean() && (live || LiveNearby.isLiveNear(level, pos));
        // Written only on a change, so a check that finds nothing new causes no block update.
        if (state.getValue(LIT) != lit) {
            level.setBlock(pos, state.setValue(LIT, lit), updateFlags());
        }
    }

    /** Block update flags for a change of LIT. */
    protected int updateFlags() {
        // UPDATE_ALL notifies neighbours and clients; subclasses may override it.
        return Block.UPDATE_ALL;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Skipped when the old state is this block, as when update changes LIT, so a state change
        // neither tracks again nor schedules another tick. Only the server tracks.
        if (!oldState.is(this) && level instanceof ServerLevel server) {
            LiveNearby.track(server, pos);
            // The first check runs one tick after placing.
            server.scheduleTick(pos, this, 1);
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Tracked again, since an unloaded tally drops out of tracking. Scheduled ticks are saved
        // with the chunk, so the poll resumes after a reload.
        LiveNearby.track(level, pos);
        // live is false here, so only a live station in range keeps the tally lit.
        update(state, level, pos, false);
        // The interval is read each time, so a config change applies from the next poll.
        level.scheduleTick(pos, this, ServerConfig.ON_AIR_LIVE_CHECK_TICKS.get());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only when the block itself goes, not when only LIT or FACING changes.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel server) {
            LiveNearby.untrack(server, pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable(tooltip).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }
}
