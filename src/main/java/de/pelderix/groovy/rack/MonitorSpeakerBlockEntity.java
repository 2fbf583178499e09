/*
 * Block entity for the monitor speaker that stores no data of its own, only binding the registered
 * type to a position and state.
 */
package de.pelderix.groovy.rack;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class MonitorSpeakerBlockEntity extends BlockEntity {

    public MonitorSpeakerBlockEntity(BlockPos pos, BlockState state) {
        super(RackRegistry.MONITOR_SPEAKER_ENTITY.get(), pos, state);
    }
}
