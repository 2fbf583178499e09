// Stand-in for Minecraft's ComparatorBlockEntity, which is not served here: the members this mod calls; the
// output its comparator last read.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ComparatorBlockEntity extends BlockEntity {
    /**
     * Not saved or loaded, unlike vanilla, which keeps the output in the block entity's data.
     */
    private int output;

    public ComparatorBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.COMPARATOR, pos, state);
    }

    public int getOutputSignal() {
        return output;
    }

    public void setOutputSignal(int output) {
        this.output = output;
    }
}
