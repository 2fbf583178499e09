/*
 * Defines the microphone tally block. It hands its pixel boxes, config gate and tooltip key to
 * TallyBlock, faces the player who places it, and sends lit changes to clients without neighbour
 * updates.
 */
package de.pelderix.groovy.onair;

import de.pelderix.groovy.config.CommonConfig;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BroadcastMicrophoneBlock extends TallyBlock {

    /** Shape boxes in pixels: stand, neck, ring and head. */
    private static final int[][] BOXES = {
        { 5, 0,  8, 11,  1, 14 },   // stand
        { 7, 1, 10,  9,  6, 12 },   // neck
        { 5, 6,  4, 11,  7, 12 },   // ring
        { 5, 6,  0, 11, 14,  8 },   // head
    };

    public static final String TOOLTIP = "tooltip.groovy.broadcast_microphone";

    public BroadcastMicrophoneBlock(BlockBehaviour.Properties properties) {
        super(properties, BOXES, CommonConfig.BROADCAST_MICROPHONE::get, TOOLTIP);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Takes the opposite of the placer's horizontal facing, so the front points back at the
        // player; placing while looking north gives FACING south.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected int updateFlags() {
        return Block.UPDATE_CLIENTS;            // clients only, no neighbour updates
    }
}
