/*
 * The studio couch is a block with FACING and SHAPE state, where SHAPE is the couch piece derived
 * from matching neighbours beside it. getStateForPlacement and updateShape both call shapeAt to
 * recompute SHAPE, so a row of couches re-links whenever a horizontal neighbour changes. Outline
 * shapes come from a table built once by rotating north-facing boxes. Sitting happens only on the
 * server: sit() validates the click, spawns a SeatEntity at the block and mounts the player.
 * onRemove clears the seats when the block goes.
 */
package de.pelderix.groovy.comfort;

import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.logic.comfort.CouchPiece;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * The Studio Couch: right-click to sit; couches placed side by side facing the same way join into one.
 *
 * <p>Your seat is a {@link SeatEntity} at the couch block.</p>
 */
public class CouchBlock extends Block {
    /**
     * Only horizontal facings, which is what the shape table is built for.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<CouchShape> SHAPE = EnumProperty.create("shape", CouchShape.class);

    /**
     * Translation keys for the action-bar messages and the item tooltip.
     */
    public static final String SWITCHED_OFF = "message.groovy.studio_couch.off";
    public static final String NO_ROOM = "message.groovy.studio_couch.no_room";
    public static final String TOOLTIP = "tooltip.groovy.studio_couch";

    /** What right-clicking decided. */
    public enum Sit { SAT, SWITCHED_OFF, FAKE_PLAYER, SNEAKING, ALREADY_HERE, TAKEN, NO_ROOM, REFUSED }

    /**
     * Built once at class load, so getShape is a plain map lookup.
     */
    private static final Map<CouchShape, Map<Direction, VoxelShape>> SHAPES = shapes();

    public CouchBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(SHAPE, CouchShape.SINGLE));
    }

    /**
     * Shapes for every (piece, facing), each rotated from the boxes of a north-facing piece.
     */
    private static Map<CouchShape, Map<Direction, VoxelShape>> shapes() {
        Map<CouchShape, Map<Direction, VoxelShape>> out = new EnumMap<>(CouchShape.class);
        for (CouchShape s : CouchShape.values()) {
            CouchPiece piece = s.piece();
            // The back is shortened by 2 pixels on each side that has an arm. For example, a piece
            // with only armOnRight gets a back from x 2 to 16.
            int armStart = piece.armOnRight() ? 2 : 0;
            int armEnd = piece.armOnLeft() ? 14 : 16;

            List<double[]> boxes = new ArrayList<>(List.of(
                    new double[]{0, 0, 0, 16, 8, 16},             // seat: the base
                    new double[]{armStart, 8, 12, armEnd, 13, 16} // back: between the arms
            ));
            // Arms are 2 pixels wide and rise 2 pixels above the seat (y 8 to 10), running the
            // full depth.
            if (piece.armOnRight()) {
                boxes.add(new double[]{0, 8, 0, 2, 10, 16});
            }
            if (piece.armOnLeft()) {
                boxes.add(new double[]{14, 8, 0, 16, 10, 16});
            }

            Map<Direction, VoxelShape> byFacing = new EnumMap<>(Direction.class);
            // Covers all four horizontal facings, so every FACING value has an entry.
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                VoxelShape shape = Shapes.empty();
                for (double[] box : boxes) {
                    shape = Shapes.or(shape, turned(box, facing));
                }
                // optimize merges the union of boxes into a simpler shape before it is stored.
                byFacing.put(facing, shape.optimize());
            }
            out.put(s, byFacing);
        }
        return out;
    }

    /** Rotate a box given for a north-facing couch so that it faces {@code facing}. */
    static VoxelShape turned(double[] box, Direction facing) {
        // Coordinates are in pixels (0 to 16). For example, EAST maps the back box
        // {0,8,12,16,13,16} to x 0 to 4, z 0 to 16, putting the back on the west side. The default
        // branch returns the box unchanged for NORTH.
        double x1 = box[0], y1 = box[1], z1 = box[2], x2 = box[3], y2 = box[4], z2 = box[5];
        return switch (facing) {
            case SOUTH -> Block.box(16 - x2, y1, 16 - z2, 16 - x1, y2, 16 - z1);
            case EAST -> Block.box(16 - z2, y1, x1, 16 - z1, y2, x2);
            case WEST -> Block.box(z1, y1, 16 - x2, z2, y2, 16 - x1);
            default -> Block.box(x1, y1, z1, x2, y2, z2);
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SHAPE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The couch faces back toward the placing player.
        BlockState state = defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        // SHAPE is computed from the couches already standing beside the placement spot.
        return state.setValue(SHAPE, shapeAt(state, context.getLevel(), context.getClickedPos()));
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only horizontal neighbours can change which piece this is.
        return direction.getAxis().isHorizontal() ? state.setValue(SHAPE, shapeAt(state, level, pos)) : state;
    }

    /**
     * Which piece sits here, from whether matching couches stand on either side of it.
     */
    public static CouchShape shapeAt(BlockState state, BlockGetter level, BlockPos pos) {
        // Left is clockwise of the facing: a north-facing couch treats its east neighbour as left
        // and its west neighbour as right.
        Direction facing = state.getValue(FACING);
        boolean onLeft = joins(facing, level.getBlockState(pos.relative(facing.getClockWise())));
        boolean onRight = joins(facing, level.getBlockState(pos.relative(facing.getCounterClockWise())));
        return CouchShape.of(CouchPiece.of(onLeft, onRight));
    }

    /** Two couches join only when both face the same way. */
    private static boolean joins(Direction facing, BlockState neighbor) {
        // The block check comes first, so FACING is read only from couch states, which always have
        // it.
        return neighbor.getBlock() instanceof CouchBlock && neighbor.getValue(FACING) == facing;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // The shape names pieces relative to the couch and never stores a world direction, so nothing else turns.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Returning early leaves FACING and SHAPE untouched when nothing is mirrored.
        if (mirror == Mirror.NONE) return state;
        // A mirror swaps left and right, so the piece is mirrored along with FACING.
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)))
                .setValue(SHAPE, CouchShape.of(state.getValue(SHAPE).piece().mirrored()));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Both keys always have entries, because SHAPE covers every CouchShape and FACING is
        // horizontal.
        return SHAPES.get(state.getValue(SHAPE)).get(state.getValue(FACING));
    }

    @Override
    protected boolean useShapeForLightOcclusion(BlockState state) {
        // Light is occluded by the couch shape instead of a full cube.
        return true;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Holding a block item places it instead of sitting; anything else falls through to useWithoutItem.
        return stack.getItem() instanceof BlockItem
                ? ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION
                : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The client reports success at once; seating, messages and the real result are decided on
        // the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // SAT, SWITCHED_OFF and NO_ROOM consume the click, and the latter two also show an
        // action-bar message. FAKE_PLAYER, SNEAKING, ALREADY_HERE, TAKEN and REFUSED pass
        // silently.
        return switch (sit(state, level, pos, player)) {
            case SAT -> InteractionResult.CONSUME;
            case SWITCHED_OFF -> {
                player.displayClientMessage(Component.translatable(SWITCHED_OFF), true);
                yield InteractionResult.CONSUME;
            }
            case NO_ROOM -> {
                player.displayClientMessage(Component.translatable(NO_ROOM), true);
                yield InteractionResult.CONSUME;
            }
            default -> InteractionResult.PASS;
        };
    }

    /** Sit down, or explain why not. */
    public static Sit sit(BlockState state, Level level, BlockPos pos, Player player) {
        // The checks run in order, and the first match wins: the config switch, then fake players,
        // then sneaking, then a player already riding a seat at this block.
        if (!CommonConfig.STUDIO_COUCH.get()) return Sit.SWITCHED_OFF;
        if (player instanceof FakePlayer) return Sit.FAKE_PLAYER;
        if (player.isSecondaryUseActive()) return Sit.SNEAKING;
        if (player.getVehicle() instanceof SeatEntity s && s.blockPosition().equals(pos)) {
            return Sit.ALREADY_HERE;
        }

        // A seat at this block that already carries a passenger blocks anyone else from sitting.
        List<SeatEntity> seats = SeatEntity.in(level, pos);
        if (seats.stream().anyMatch(Entity::isVehicle)) return Sit.TAKEN;

        BlockPos above = pos.above();
        // A suffocating block above the couch would trap the seated player, so sitting is refused.
        if (level.getBlockState(above).isSuffocating(level, above)) return Sit.NO_ROOM;

        // Seats still found here have no passenger, as checked above, so they are removed before
        // the new seat is added.
        seats.forEach(Entity::discard);
        SeatEntity seat = SeatEntity.at(level, pos, state.getValue(FACING));
        level.addFreshEntity(seat);
        // Riding is forced; if the player still cannot mount, the fresh seat is discarded so no
        // empty seat stays behind.
        if (!player.startRiding(seat, true)) {
            seat.discard();
            return Sit.REFUSED;
        }
        return Sit.SAT;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Seats are cleared only when the block is replaced by a different block, not on state
        // changes such as SHAPE updates, and only on the server.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel) {
            SeatEntity.in(level, pos).forEach(Entity::discard);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // A single grey italic line is added, whatever the stack or flag.
        tooltip.add(Component.translatable(TOOLTIP)
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }
}
