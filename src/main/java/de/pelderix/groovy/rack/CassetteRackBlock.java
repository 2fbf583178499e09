/*
 * Handles the rack's placement, shape and clicks, while the tapes live in its
 * CassetteRackBlockEntity. RackLayout turns a click on the front face into a slot. A held tape
 * goes into that slot or the one RackLayout picks, an empty hand takes one out, and breaking the
 * rack spills the rest. Inserting checks the config switch but taking does not, so tapes can
 * always be recovered. The comparator reads how many slots are filled.
 */
package de.pelderix.groovy.rack;

import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.logic.rack.RackLayout;

import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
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
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The cassette rack: twelve tapes in two columns. Use a tape on a slot to put it there, or into
 * the first free one; use it with an empty hand to take the tape you aim at, or the last one.
 */
public class CassetteRackBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public static final String TOOLTIP = "tooltip.groovy.cassette_rack";
    /**
     * Message keys shown above the hotbar when a tape cannot go in.
     */
    public static final String FULL = "message.groovy.cassette_rack.full";
    public static final String SWITCHED_OFF = "message.groovy.cassette_rack.switched_off";

    /** Facing north: a shelf against the back, its face at z 11, as tall as the layout. */
    private static final Map<Direction, VoxelShape> SHAPES = FacingShapes.of(
            new int[] {0, 0, 11, 16, RackLayout.HEIGHT_PIXELS, 16});

    public CassetteRackBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New racks face north until placement picks a facing.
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
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CassetteRackBlockEntity(pos, state);
    }

    /** The slot under the crosshair; only a hit on the front face aims at one. */
    private static OptionalInt aimed(BlockState state, BlockPos pos, BlockHitResult hit) {
        Direction facing = state.getValue(FACING);
        // Hits on the sides, top or back aim at no slot, which leaves the choice to RackLayout.
        if (hit.getDirection() != facing) {
            return OptionalInt.empty();
        }
        // Offsets inside the block, 0 to 1 on each axis.
        double x = hit.getLocation().x - pos.getX();
        double z = hit.getLocation().z - pos.getZ();
        // Left to right as the viewer in front of the rack sees it.
        double faceX = switch (facing) {
            // Example: facing north, the viewer looks south with +x on their left, so a hit at x
            // 0.8 gives faceX 0.2, near the left edge.
            case NORTH -> 1 - x;
            case SOUTH -> x;
            case WEST -> z;
            // East: the viewer looks west with +z on their left.
            default -> 1 - z;
        };
        // Height measured from the block's bottom.
        return RackLayout.slotAt(faceX, hit.getLocation().y - pos.getY());
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // An empty hand takes a tape out; other items do nothing here.
        if (!CassetteRackBlockEntity.isTape(stack)) {
            // PASS lets useWithoutItem run for an empty hand; any other item that is not a tape
            // skips it, so it neither inserts nor takes.
            return stack.isEmpty() ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                    : ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // A tape never falls through to useWithoutItem, which would take one out.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof CassetteRackBlockEntity rack) {
            // The slot is worked out before the config check, but it is used only while the rack
            // is on.
            OptionalInt slot = RackLayout.slotToFill(aimed(state, pos, hit), rack.filled());
            if (!CommonConfig.CASSETTE_RACK.get()) {
                // true shows the message above the hotbar rather than in chat.
                player.displayClientMessage(Component.translatable(SWITCHED_OFF), true);
            } else if (slot.isEmpty()) {
                player.displayClientMessage(Component.translatable(FULL), true);
            } else {
                rack.insert(slot.getAsInt(), stack, player);
            }
        }
        // SUCCESS on the client and CONSUME on the server, even when the rack was full or off, so
        // a tape click always ends here.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The client only reports success; the server decides what is taken.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // Works while the rack is switched off too: it still gives its tapes back.
        if (level.getBlockEntity(pos) instanceof CassetteRackBlockEntity rack) {
            OptionalInt slot = RackLayout.slotToTake(aimed(state, pos, hit), rack.filled());
            if (slot.isPresent()) {
                // placeItemBackInInventory drops at the player whatever does not fit.
                player.getInventory().placeItemBackInInventory(rack.take(slot.getAsInt()));
                return InteractionResult.CONSUME;
            }
        }
        // Nothing to take, so other interactions may run.
        return InteractionResult.PASS;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // The level comes from the filled count out of RackLayout.SLOTS, and is 0 without a block
        // entity.
        return level.getBlockEntity(pos) instanceof CassetteRackBlockEntity rack
                ? RackLayout.comparator(rack.count(), RackLayout.SLOTS) : 0;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState,
                            boolean movedByPiston) {
        // The spill comes before super, which removes the block entity.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof CassetteRackBlockEntity rack) {
            // Runs only when the block itself is replaced, so a change of FACING alone keeps the
            // tapes in place.
            rack.spill();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        // The key in TOOLTIP, grey and italic, under the item's name.
        lines.add(Component.translatable(TOOLTIP).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }
}
