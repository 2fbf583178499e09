/*
 * Runs a stackable mast block. Its TOP state tracks whether another segment sits directly above,
 * and picks between a plain full-height post and a tapered tip. Placing or removing a segment
 * walks down the stack to the station block entity beneath and asks it to recount. This is needed
 * because only the lowest segment touches the station.
 */
package de.pelderix.groovy.station;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One segment of a station's antenna mast, stacked straight on top of the station; each adds
 * range. Only the top segment carries the lamp and tip.
 */
public class AntennaMastBlock extends Block {

    public static final BooleanProperty TOP = BooleanProperty.create("top");

    public static final String TOOLTIP = "tooltip.groovy.antenna_mast";

    /**
     * A full-height post 8 pixels wide. The top shape is the same post cut at 10, plus two
     * narrowing tip pieces reaching 16.
     */
    private static final VoxelShape SEGMENT = Block.box(4, 0, 4, 12, 16, 12);
    private static final VoxelShape TOP_SHAPE = Shapes.or(Block.box(4, 0, 4, 12, 10, 12),
            Block.box(6, 10, 6, 10, 13, 10), Block.box(7, 13, 7, 9, 16, 9));

    public AntennaMastBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A lone segment is the top.
        registerDefaultState(stateDefinition.any().setValue(TOP, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TOP);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Checked at placement, because a segment slipped under an existing stack is not the top.
        return defaultBlockState().setValue(TOP,
                !context.getLevel().getBlockState(context.getClickedPos().above()).is(this));
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only the block above matters: stacking a segment on this one clears TOP, and removing it
        // sets TOP again.
        return direction == Direction.UP ? state.setValue(TOP, !neighbor.is(this)) : state;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(TOP) ? TOP_SHAPE : SEGMENT;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Skipped when the old state was also a mast, so a change of TOP alone triggers no
        // recount.
        if (!oldState.is(this)) {
            tellStation(level, pos);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The same rule on removal: only a change of block recounts, not a state change of this
        // one.
        if (!state.is(newState.getBlock())) {
            tellStation(level, pos);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /**
     * Recounts the mast of the station under this stack. A segment higher up sends the station
     * no neighbour update, so the mast walks down itself.
     */
    private void tellStation(Level level, BlockPos pos) {
        // The station is only recounted on the server.
        if (!(level instanceof ServerLevel)) {
            return;
        }
        // The walk starts one below, since in onRemove this position no longer holds a mast.
        // Example: segments at y 65 to 67 over a station at 64. Removing 67 steps through 66 and
        // 65 to 64, which is no mast, so the loop stops there.
        BlockPos.MutableBlockPos at = pos.mutable().move(0, -1, 0);
        // At most 64 steps, so a stack taller than that ends the walk on a segment and no station
        // is told.
        for (int i = 0; i < 64 && level.getBlockState(at).is(this); i++) {
            at.move(0, -1, 0);
        }
        if (level.getBlockEntity(at) instanceof StationBlockEntity station) {
            // If the block under the stack is anything else, nothing happens.
            station.refreshMast();
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable(TOOLTIP).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }
}
