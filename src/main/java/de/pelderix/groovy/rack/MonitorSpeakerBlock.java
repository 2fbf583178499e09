/*
 * Places a decor block that faces a horizontal direction, with an outline of two boxes turned to
 * that facing, and creates a MonitorSpeakerBlockEntity for it. The block has no use, signal or
 * removal handling of its own, and FACING is its only state.
 */
package de.pelderix.groovy.rack;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The monitor speaker: decor. It makes no sound of its own; its cone moves on the client only,
 * drawn through its block entity.
 */
public class MonitorSpeakerBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public static final String TOOLTIP = "tooltip.groovy.monitor_speaker";

    /** Facing north: the cabinet, and the cone ring standing out of its front to z 3. */
    private static final Map<Direction, VoxelShape> SHAPES = FacingShapes.of(
            new int[] {4, 0, 4, 12, 14, 13},
            new int[] {5, 4, 3, 11, 10, 4});

    public MonitorSpeakerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New blocks face north until placement picks a facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the placing player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotating a structure turns the facing with it.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror becomes the rotation that takes the facing to its mirrored one.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The shapes are built once per facing, so this is only a lookup.
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // One block entity per speaker, created whenever the block is placed or loaded.
        return new MonitorSpeakerBlockEntity(pos, state);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        // The key in TOOLTIP, grey and italic, under the item's name.
        lines.add(Component.translatable(TOOLTIP).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }
}
