// Stand-in for Jade's BlockAccessor, which is not served here: the members this mod calls.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockAccessor {
    BlockEntity getBlockEntity();

    Level getLevel();

    CompoundTag getServerData();
}
