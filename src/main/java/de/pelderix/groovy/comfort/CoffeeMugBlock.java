/*
 * Defines a waterloggable block that holds one to three mugs in MUGS and faces the horizontal
 * direction chosen at placement. Placing a mug item on an existing mug block raises the count
 * instead of taking a new position. Every placement, whether a first mug or an added one, stamps
 * the game time into the block entity. On the client, animateTick asks puffs for a count derived
 * from that stamp and the config switch, and spawns particles from it. The block turns to air when
 * the block below stops supporting its centre.
 */
package de.pelderix.groovy.comfort;

import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.logic.comfort.Steam;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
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
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Coffee mugs: up to three on any flat top, added like candles by using a mug on a mug. A mug put
 * down in the last two minutes steams; {@link CoffeeMugBlockEntity} keeps when.
 */
public class CoffeeMugBlock extends Block implements EntityBlock, SimpleWaterloggedBlock {

    /**
     * Counts mugs from 1 to 3; getStateForPlacement and canBeReplaced both stop growth at 3.
     */
    public static final IntegerProperty MUGS = IntegerProperty.create("mugs", 1, 3);
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public static final String TOOLTIP = "tooltip.groovy.coffee_mug";

    /** Lower than a full block, so nothing finds a floor on top of the mugs. */
    private static final VoxelShape ONE = Block.box(5, 0, 5, 11, 6, 11);
    /**
     * This wider box is used for two or three mugs: 12 pixels across against ONE's 6, with the
     * same 6-pixel height.
     */
    private static final VoxelShape MORE = Block.box(2, 0, 2, 14, 6, 14);

    public CoffeeMugBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default is one dry mug facing north; a fresh placement overrides the facing and the
        // waterlogging.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(MUGS, 1).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, MUGS, WATERLOGGED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // When mugs are merged, the clicked position is the existing mug block itself, because
        // canBeReplaced let the placement replace it.
        BlockPos pos = context.getClickedPos();
        BlockState here = context.getLevel().getBlockState(pos);
        // A mug used on mugs joins them.
        if (here.is(this)) {
            // The existing facing and waterlogging are kept; min caps the count at 3, although
            // canBeReplaced already refuses a full stack.
            return here.setValue(MUGS, Math.min(3, here.getValue(MUGS) + 1));
        }
        // A fresh mug faces the placer, so a player looking north gives FACING south; only a water
        // source, not flowing water, makes the mug waterlogged.
        return defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(WATERLOGGED, context.getLevel().getFluidState(pos).getType() == Fluids.WATER);
    }

    @Override
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        // The && terms bind first: a mug item can replace the block while it holds fewer than
        // three mugs and the player isn't using secondary use. Otherwise the default replacement
        // rule applies.
        return !context.isSecondaryUseActive() && context.getItemInHand().is(asItem()) && state.getValue(MUGS) < 3
                || super.canBeReplaced(state, context);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Also runs when a mug is added, which pours fresh coffee.
        if (level.getBlockEntity(pos) instanceof CoffeeMugBlockEntity mug) {
            // Restarting the stamp when a mug is added restarts the steam for the whole stack,
            // since puffs measures the age from this time.
            mug.placed(level.getGameTime());
        }
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Needs a block below whose top can hold something at its centre.
        return Block.canSupportCenter(level, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (state.getValue(WATERLOGGED)) {
            // Schedules a water tick so water keeps flowing around a waterlogged mug.
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        // Only a change below can remove the support, so only DOWN updates are checked; an
        // unsupported mug becomes air.
        return direction == Direction.DOWN && !state.canSurvive(level, pos) ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // Reports a still water source while waterlogged, so the water stays in the block.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring becomes the rotation the mirror gives for the current facing, so FACING is the
        // only property that changes.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A single mug uses the small centred box; two or three mugs share the wide one.
        return state.getValue(MUGS) == 1 ? ONE : MORE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CoffeeMugBlockEntity(pos, state);
    }

    /** How many puffs of steam the mugs give now. */
    public static int puffs(BlockState state, Level level, BlockPos pos) {
        return puffs(state, level, pos, level.getGameTime());
    }

    /** How many puffs of steam the mugs give at gameTime: none when switched off or under water. */
    public static int puffs(BlockState state, Level level, BlockPos pos, long gameTime) {
        // Gives no steam when the config switch is off, when the mugs are waterlogged, or when no
        // mug block entity is at pos.
        if (!CommonConfig.COFFEE_MUG.get() || state.getValue(WATERLOGGED)
                || !(level.getBlockEntity(pos) instanceof CoffeeMugBlockEntity mug)) {
            return 0;
        }
        // The count comes from Steam, using the stored placement time, the given time and the
        // window the block entity supplies.
        return Steam.puffs(mug.placedAt(), gameTime, CoffeeMugBlockEntity.window());
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Each puff gets one chance in four of a particle, so three puffs give 0.75 particles per
        // animate tick on average.
        for (int i = puffs(state, level, pos); i > 0; i--) {
            if (random.nextInt(4) == 0) {
                // The particle spawns over the middle 0.4 of the block in x and z, 0.4 above the
                // base, and drifts upward at 0.03.
                level.addParticle(ParticleTypes.WHITE_SMOKE, pos.getX() + 0.3 + random.nextDouble() * 0.4,
                        pos.getY() + 0.4, pos.getZ() + 0.3 + random.nextDouble() * 0.4, 0.0, 0.03, 0.0);
            }
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        // Every stack shows the same grey italic line.
        lines.add(Component.translatable(TOOLTIP).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }
}
