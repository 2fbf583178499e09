/*
 * Keeps a two-block lamp together. The item places the lower half and setPlacedBy adds the upper.
 * After that, updateShape on each half copies the other's LIT, and a half whose partner is gone
 * turns to air. Only the lower half needs support from below; the upper needs only its lower
 * partner. Use toggles the clicked half through the desk lamp's click helper, subject to the
 * config, and only the lit upper half gives light.
 */
package de.pelderix.groovy.walls;

import de.pelderix.groovy.config.CommonConfig;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The floor lamp, two blocks tall: the pole below, the shade above. Either half switches both;
 * on, the shade gives light 14. Break either half and the whole lamp comes down as one item.
 */
public class FloorLampBlock extends Block {

    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public static final String TOOLTIP = "tooltip.groovy.floor_lamp";
    /**
     * The same key as the desk lamp, so both lamps show one message.
     */
    public static final String SWITCHED_OFF = DeskLampBlock.SWITCHED_OFF;

    /**
     * The pole is a foot and a rod the full block tall. The shade is the rod's top 8 pixels under
     * a 10-wide shade up to 15.
     */
    private static final VoxelShape POLE = Shapes.or(Block.box(5, 0, 5, 11, 1, 11), Block.box(7, 1, 7, 9, 16, 9));
    private static final VoxelShape SHADE = Shapes.or(Block.box(7, 0, 7, 9, 8, 9), Block.box(3, 8, 3, 13, 15, 13));

    public FloorLampBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(HALF, DoubleBlockHalf.LOWER).setValue(LIT, false));
    }

    public static int light(BlockState state) {
        // The pole half is always dark. Example: a lit lamp gives 14 at the upper position and 0
        // at the lower.
        return state.getValue(HALF) == DoubleBlockHalf.UPPER && state.getValue(LIT) ? 14 : 0;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HALF, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The shade needs room above the pole.
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        // The upper position must be inside the world and replaceable. If getMaxBuildHeight is
        // 320, a pole at y 318 is allowed and one at 319 is refused.
        return pos.getY() < level.getMaxBuildHeight() - 1 && level.getBlockState(pos.above()).canBeReplaced(context)
                ? defaultBlockState() : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // The upper half copies the placed state, LIT included, with only HALF changed.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        if (state.getValue(HALF) == DoubleBlockHalf.LOWER) {
            // The pole needs centre support from below, as the desk lamp does.
            return Block.canSupportCenter(level, pos.below(), Direction.UP);
        }
        BlockState below = level.getBlockState(pos.below());
        // The shade survives only on a lower half directly beneath it.
        return below.is(this) && below.getValue(HALF) == DoubleBlockHalf.LOWER;
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        DoubleBlockHalf half = state.getValue(HALF);
        // The other half: follow it (so switching one switches both), or go when it went.
        if (direction.getAxis() == Direction.Axis.Y && (half == DoubleBlockHalf.LOWER) == (direction == Direction.UP)) {
            // A partner of the other half is copied with HALF set back to this half, so LIT
            // carries across. Anything else, including a second half of the same kind, turns this
            // half to air.
            return neighbor.is(this) && neighbor.getValue(HALF) != half
                    ? neighbor.setValue(HALF, half) : Blocks.AIR.defaultBlockState();
        }
        // Only the pole checks its own support, and only when the block below changes. The shade
        // goes through the partner branch once the pole is gone.
        return half == DoubleBlockHalf.LOWER && direction == Direction.DOWN && !state.canSurvive(level, pos)
                ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // A creative break of the shade takes the pole without a drop; otherwise the pole would
        // fall with its loot when the shade goes.
        if (!level.isClientSide && player.isCreative() && state.getValue(HALF) == DoubleBlockHalf.UPPER) {
            BlockPos below = pos.below();
            BlockState lower = level.getBlockState(below);
            if (lower.is(this) && lower.getValue(HALF) == DoubleBlockHalf.LOWER) {
                // The level event is sent with the pole's state id so the pole's removal is shown.
                level.setBlock(below, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                level.levelEvent(player, 2001, below, Block.getId(lower));
            }
        }
        // The super call still handles the shade itself, which breaks as usual.
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? POLE : SHADE;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (!level.isClientSide) {
            // Read on every use, as for the desk lamp.
            if (!CommonConfig.FLOOR_LAMP.get()) {
                player.displayClientMessage(Component.translatable(SWITCHED_OFF), true);
            } else {
                // The other half follows through updateShape.
                DeskLampBlock.click(level, pos, state.cycle(LIT));
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable(TOOLTIP).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }
}
