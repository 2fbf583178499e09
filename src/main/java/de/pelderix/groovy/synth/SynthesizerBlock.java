/*
 * Defines the synthesizer as a block that faces one of four horizontal directions, picked at
 * placement from where the player stands. Its outline and collision come from six boxes drawn for
 * the north facing, turned once per facing at class load and looked up by the state's FACING. On
 * the server a click opens the editor menu with the block entity passed in directly, or shows a
 * notice in the action bar when the config switches the synthesizer off. Replacing the block with
 * another block lets the block entity spill its contents before the base removal runs.
 */
package de.pelderix.groovy.synth;

import de.pelderix.groovy.config.CommonConfig;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The desk itself.
 *
 * <p>Right-clicking opens the editor menu, unless the synthesizer is
 * switched off in the config. Breaking the block spills what its block
 * entity holds.
 */
public class SynthesizerBlock extends Block implements EntityBlock {

    /** Translation key of the container's title. */
    public static final String TITLE = "container.groovy.synthesizer";

    /** Shown when the synthesizer is switched off in the config. */
    public static final String SWITCHED_OFF = "message.groovy.synthesizer.off";

    /**
     * Only the four horizontal directions are allowed. Turning the shapes and the placement logic
     * both rely on that.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** {x1,y1,z1,x2,y2,z2} of the north-facing model; the other facings
     *  are turned from it. */
    private static final double[][] BOXES = {
            {0, 0, 4, 3, 1, 12},
            {13, 0, 4, 16, 1, 12},
            {1, 1, 6, 2, 8, 10},
            {14, 1, 6, 15, 8, 10},
            {0, 8, 1, 16, 12, 14},
            {1, 12, 7, 15, 15, 14},
    };

    /**
     * This must come after BOXES. shapes() reads BOXES during static initialization and would find
     * null if the two were swapped.
     */
    private static final Map<Direction, VoxelShape> SHAPES = shapes();

    private static Map<Direction, VoxelShape> shapes() {
        Map<Direction, VoxelShape> out = new EnumMap<>(Direction.class);
        // Builds one shape for each of the four horizontal facings, so getShape always finds a map
        // entry.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            VoxelShape shape = Shapes.empty();
            for (double[] b : BOXES) {
                shape = Shapes.or(shape, turned(b, facing));
            }
            // optimize merges the union of boxes into a simpler shape once, rather than on every
            // lookup.
            out.put(facing, shape.optimize());
        }
        return out;
    }

    /** North-facing box turned to the given facing: clockwise, one
     *  quarter turn per step. */
    static VoxelShape turned(double[] b, Direction facing) {
        // Coordinates are in sixteenths of a block. The box {0,0,4,3,1,12} turned EAST gives x
        // from 16-12 to 16-4 and z from 0 to 3, so box(4,0,0,12,1,3). Turned SOUTH it becomes
        // (13,0,4,16,1,12). Each case keeps the smaller value first, as Block.box expects.
        double x1 = b[0], z1 = b[2], x2 = b[3], z2 = b[5];
        return switch (facing) {
            case SOUTH -> Block.box(16 - x2, b[1], 16 - z2, 16 - x1, b[4], 16 - z1);
            case WEST -> Block.box(z1, b[1], 16 - x2, z2, b[4], 16 - x1);
            case EAST -> Block.box(16 - z2, b[1], x1, 16 - z1, b[4], x2);
            // NORTH keeps the box as drawn. Any other direction falls here too, but FACING only
            // holds horizontal values.
            default -> Block.box(x1, b[1], z1, x2, b[4], z2);
        };
    }

    public SynthesizerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces back toward the placer. A player looking north places it facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is turned into the rotation it implies for the current facing, then handled by
        // rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext context) {
        // By default the collision shape is taken from this shape as well, so players bump into
        // the same six boxes they see outlined.
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected boolean useShapeForLightOcclusion(BlockState state) {
        // Light occlusion is then worked out from the boxes above rather than from a full cube.
        return true;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SynthesizerBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu opens only on the server. The instanceof check skips the click when the
        // position holds no synthesizer block entity.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof SynthesizerBlockEntity synth) {
            // The config is read on every click, so switching it takes effect without placing the
            // block again.
            if (!CommonConfig.SYNTHESIZER.get()) {
                // true shows the message in the action bar instead of chat.
                player.displayClientMessage(Component.translatable(SWITCHED_OFF), true);
            } else {
                // The server-side menu gets the block entity object itself. Passing pos makes
                // NeoForge send the position to the client as the menu's extra data.
                player.openMenu(
                        new SimpleMenuProvider(
                                (id, inventory, p) -> new SynthesizerMenu(id, inventory, synth),
                                Component.translatable(TITLE)),
                        pos);
            }
        }
        // Returns SUCCESS on the client, so the arm swings, and CONSUME on the server. Both sides
        // return this even when no menu opened.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState,
                            boolean movedByPiston) {
        // Only a swap to a different block spills. A change of state on the same block, such as a
        // new FACING, keeps the contents.
        if (!state.is(newState.getBlock()) && !movedByPiston
                && level.getBlockEntity(pos) instanceof SynthesizerBlockEntity synth) {
            synth.spill();
        }
        // The base method removes the block entity, so the spill must run before this call while
        // the entity is still there.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    public static final String TOOLTIP = "tooltip.groovy.synthesizer";

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        // The tooltip is shown gray and italic on the item stack.
        lines.add(Component.translatable(TOOLTIP).withStyle(
                ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }
}
