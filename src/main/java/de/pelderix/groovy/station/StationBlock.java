/*
 * Handles the world side of a broadcast station: placement under a per-player cap, ownership
 * checks on use, redstone power and mast changes on neighbour updates, the scheduled playlist
 * tick, comparator output and teardown. Each event is forwarded to StationBlockEntity, which owns
 * the state. On placement the entity joins the station index and is claimed by the placer. On
 * removal it spills its items and leaves the index, and if it was on the air, it is announced as
 * off.
 */
package de.pelderix.groovy.station;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The broadcast station. All its state lives in {@link StationBlockEntity}; the block passes the
 * world's events on to it. LIT is set by the block entity while the station is on the air.
 */
public class StationBlock extends Block implements EntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public static final String TOOLTIP = "tooltip.groovy.broadcast_station";
    /** Shown to a player who may not change the station; the argument is the owner's name. */
    public static final String NOT_OWNER = "message.groovy.station.not_owner";
    public static final String UNOWNED = "message.groovy.station.unowned";

    public StationBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Off the air by default; only the block entity turns LIT on.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A player at the station cap gets the reason, and the placement fails.
        Player player = context.getPlayer();
        Optional<Component> refusal = StationLimit.refusal(player);
        if (refusal.isPresent()) {
            player.displayClientMessage(refusal.get(), true);
            // A null state makes the placement fail, so no block is set and the item is not used
            // up.
            return null;
        }
        // The front faces the player who placed it.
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
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StationBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Joined here and not only in onLoad, which runs a tick later, so the index and the
        // owner's count see the station at once.
        if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof StationBlockEntity station) {
            // join runs before claim, so the station is already in the index when the owner is
            // set.
            station.join(server);
            // A station placed by something other than a player is left without an owner.
            if (placer instanceof Player player) {
                station.claim(player);
            }
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof StationBlockEntity station) {
            if (station.canChange(player)) {
                // This overload writes pos into the menu's opening buffer for the client side.
                player.openMenu(station, pos);
            } else {
                // A null owner picks UNOWNED, otherwise NOT_OWNER, and either shows on the action
                // bar.
                player.displayClientMessage(station.owner() != null
                        ? Component.translatable(NOT_OWNER, station.ownerName())
                        : Component.translatable(UNOWNED), true);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   BlockPos neighborPos, boolean movedByPiston) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof StationBlockEntity station) {
            // Every neighbour change rereads both inputs: the redstone signal at this position and
            // the mast above, whose lowest segment is a neighbour.
            station.updatePower(level.hasNeighborSignal(pos));
            station.refreshMast();
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The block entity schedules this tick for the playlist's next change.
        if (level.getBlockEntity(pos) instanceof StationBlockEntity station) {
            // Scheduled block ticks arrive here only on the server, with the server level passed
            // on.
            station.onScheduledTick(level);
        }
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Gives 0 when no station entity is present.
        return level.getBlockEntity(pos) instanceof StationBlockEntity station ? station.comparatorOutput() : 0;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState,
                            boolean movedByPiston) {
        // A state change within the same block, a client level or a missing entity takes the plain
        // path, with no spill, index removal or live notice.
        if (state.is(newState.getBlock()) || !(level instanceof ServerLevel server)
                || !(level.getBlockEntity(pos) instanceof StationBlockEntity station)) {
            super.onRemove(state, level, pos, newState, movedByPiston);
            return;
        }
        // Read before anything is emptied or removed, so it reflects the station as it stood.
        boolean wasLive = station.live();
        // Each emptied slot republishes the station, so it leaves the index only after the spill.
        station.spill();
        super.onRemove(state, level, pos, newState, movedByPiston);
        StationIndex.of(server).remove(pos);
        // Told once the block entity is gone, so tallies checking again no longer see it.
        if (wasLive) {
            StationLive.fire(server, pos, false);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        lines.add(Component.translatable(TOOLTIP).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }
}
