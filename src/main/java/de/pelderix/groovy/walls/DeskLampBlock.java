/*
 * Runs a small lamp that must stand on a block giving centre support. It toggles LIT on use when
 * the config allows, and light(state) gives 12 while lit. The outline is three north-facing boxes,
 * turned once per horizontal facing and cached in the static initializer. The click helper sets
 * the new state and plays the switch sound, and the floor lamp reuses it.
 */
package de.pelderix.groovy.walls;

import de.pelderix.groovy.config.CommonConfig;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The desk lamp: use it to switch it on and off; on, it gives light 12. It stands where a candle
 * stands, and its shade reaches toward whoever placed it.
 */
public class DeskLampBlock extends Block {

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public static final String TOOLTIP = "tooltip.groovy.desk_lamp";
    /** Shown when a lamp is switched off in the config; shared with the floor lamp. */
    public static final String SWITCHED_OFF = "message.groovy.lamp.off";

    /** {x1,y1,z1,x2,y2,z2} of the north-facing lamp: foot, arm and shade. */
    private static final double[][] BOXES = {
            {5, 0, 7, 11, 1, 13},
            {7, 1, 9, 9, 10, 11},
            {5, 7, 3, 11, 11, 10},
    };

    /**
     * Filled once for the four horizontal facings, the only keys getShape looks up.
     */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            VoxelShape shape = Shapes.empty();
            for (double[] b : BOXES) {
                // The union of foot, arm and shade after turning. optimize then merges it into a
                // simpler shape.
                shape = Shapes.or(shape, turned(b, facing));
            }
            SHAPES.put(facing, shape.optimize());
        }
    }

    /** North-facing box turned to the given facing, as the synthesizer turns its boxes. */
    private static VoxelShape turned(double[] b, Direction facing) {
        double x1 = b[0], z1 = b[2], x2 = b[3], z2 = b[5];
        return switch (facing) {
            // South is a half turn that flips both x and z, so the shade {5,7,3,11,11,10} becomes
            // x 5 to 11, z 6 to 13.
            case SOUTH -> Block.box(16 - x2, b[1], 16 - z2, 16 - x1, b[4], 16 - z1);
            // West takes z as x and flipped x as z, so the shade becomes x 3 to 10, z 5 to 11.
            case WEST -> Block.box(z1, b[1], 16 - x2, z2, b[4], 16 - x1);
            // East takes flipped z as x and x as z, so the shade becomes x 6 to 13, z 5 to 11.
            case EAST -> Block.box(16 - z2, b[1], x1, 16 - z1, b[4], x2);
            // North keeps the box as written.
            default -> Block.box(x1, b[1], z1, x2, b[4], z2);
        };
    }

    public DeskLampBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    public static int light(BlockState state) {
        // Only LIT matters; facing has no effect on the light level.
        return state.getValue(LIT) ? 12 : 0;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The facing is the opposite of the player's look direction, which is what turns the shade
        // toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The block below must support the lamp's centre on its top face.
        return Block.canSupportCenter(level, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only a change below can take the support away, so other directions skip the check. A
        // lamp that can no longer stand becomes air.
        return direction == Direction.DOWN && !state.canSurvive(level, pos) ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (!level.isClientSide) {
            // Read on every use, so switching lamps off in the config applies at once.
            if (!CommonConfig.DESK_LAMP.get()) {
                player.displayClientMessage(Component.translatable(SWITCHED_OFF), true);
            } else {
                // cycle flips LIT and keeps FACING.
                click(level, pos, state.cycle(LIT));
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Sets the switched state and clicks, a little higher when it goes on. */
    static void click(Level level, BlockPos pos, BlockState switched) {
        // UPDATE_ALL notifies neighbours and clients. This is what lets the floor lamp's other
        // half follow through updateShape.
        level.setBlock(pos, switched, Block.UPDATE_ALL);
        // A null player sends the sound to everyone nearby, including the user. It plays at volume
        // 0.3, with pitch 0.6 when switched on and 0.5 when off.
        level.playSound(null, pos, WallsRegistry.LAMP_CLICK.get(), SoundSource.BLOCKS, 0.3F,
                switched.getValue(LIT) ? 0.6F : 0.5F);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable(TOOLTIP).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }
}
