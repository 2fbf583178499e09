/*
 * Sets up the tally as a wall sign: one lightbox shape, a config switch and a tooltip go to
 * TallyBlock, which keeps LIT current. The sign turns LIT into a full redstone signal.
 */
package de.pelderix.groovy.onair;

import de.pelderix.groovy.config.CommonConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The ON AIR sign: lit while a station nearby is live, and then a redstone signal of 15 on every
 * side. Put on a wall, it faces away from the wall.
 */
public class OnAirSignBlock extends TallyBlock {

    /** A lightbox whose back hangs on the wall behind a north-facing sign. */
    private static final int[][] BOXES = {
        { 1, 3, 12, 15, 13, 16 },
    };

    public static final String TOOLTIP = "tooltip.groovy.on_air_sign";

    public OnAirSignBlock(BlockBehaviour.Properties properties) {
        // The config switch is read at every update, so turning it off darkens the sign at its
        // next check.
        super(properties, BOXES, CommonConfig.ON_AIR_SIGN::get, TOOLTIP);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // On a wall it faces away from it; on a floor or ceiling it faces the placing player.
        Direction face = ctx.getClickedFace();
        return defaultBlockState().setValue(FACING,
                face.getAxis().isHorizontal() ? face : ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        // Declared a source so that neighbours ask getSignal.
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // The same 15 in every direction, since the direction is ignored; TallyBlock's UPDATE_ALL
        // on each LIT change makes neighbours read it again.
        return state.getValue(LIT) ? 15 : 0;
    }
}
