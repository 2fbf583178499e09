/*
 * Runs the radio block. Its facing and LIT are kept in block state, and everything else is handed
 * to RadioBlockEntity. Using it opens the radio menu, or, when sneaking, toggles the radio through
 * the entity's tune call. A neighbour change kicks the comparator readout, the scheduled tick
 * advances it, and comparators read the entity's output. The outline for each horizontal facing is
 * built once, in the static block.
 */
package de.pelderix.groovy.radio;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The radio: use it to turn the dial, sneak-use to switch it on and off. LIT follows whether it
 * is on; a comparator next to it follows the music. All state lives in {@link RadioBlockEntity}.
 */
public class RadioBlock extends Block implements EntityBlock {

    /**
     * Only the four horizontal directions are possible, so SHAPES has an entry for every value
     * getShape can look up.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public static final String TOOLTIP = "tooltip.groovy.radio";

    /** The cabinet per facing: facing north it spans x 2 to 14 and z 3 to 12, 10 pixels tall. */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        // The other three are the north box turned a quarter at a time, each 12 wide and 9 deep,
        // so east spans x 4 to 13 and z 2 to 14.
        SHAPES.put(Direction.NORTH, Block.box(2, 0, 3, 14, 10, 12));
        SHAPES.put(Direction.EAST, Block.box(4, 0, 2, 13, 10, 14));
        SHAPES.put(Direction.SOUTH, Block.box(2, 0, 4, 14, 10, 13));
        SHAPES.put(Direction.WEST, Block.box(3, 0, 2, 12, 10, 14));
    }

    public RadioBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new radio is on.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LIT, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The facing is the opposite of the player's look direction, so the front faces whoever
        // placed the radio. LIT comes from the default state, so a placed radio starts on.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror becomes the rotation it applies to the current facing, so only FACING changes.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RadioBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Only the server changes the radio. The client still returns success so the hand swing
        // shows on both sides.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof RadioBlockEntity radio) {
            if (player.isSecondaryUseActive()) {
                // tune flips LIT too, keeping this block entity.
                radio.tune(radio.frequency(), !radio.on());
                // Passing true shows the status line on the action bar instead of in chat.
                player.displayClientMessage(radio.statusLine(), true);
            } else if (player instanceof ServerPlayer sp) {
                // The client factory reads the pocket flag first, which writeBlock sends.
                sp.openMenu(radio, buf -> RadioMenu.writeBlock(buf, pos));
            }
        }
        // Gives SUCCESS on the client and CONSUME on the server, whichever branch ran and even
        // when no radio entity was found.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   BlockPos neighborPos, boolean movedByPiston) {
        // A comparator placed beside the radio, or behind a block beside it, starts the readout.
        if (level.getBlockEntity(pos) instanceof RadioBlockEntity radio) {
            // Runs for every neighbour change, on either side, with no check of which neighbour
            // changed.
            radio.kickComparator();
        }
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.getBlockEntity(pos) instanceof RadioBlockEntity radio) {
            // Only a scheduled tick for this position reaches here, so the readout advances only
            // when one has been scheduled.
            radio.comparatorTick(level);
        }
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        // Always true, so comparators query getAnalogOutputSignal whatever the state.
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Gives 0 when the block entity is missing or of another type.
        return level.getBlockEntity(pos) instanceof RadioBlockEntity radio ? radio.output() : 0;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        // Gray italic text from the translation key, the same for every stack.
        lines.add(Component.translatable(TOOLTIP).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }
}
