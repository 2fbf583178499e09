// Stand-in for Minecraft's HopperBlockEntity, which is not served here: the members this mod calls; five slots,
// and every eighth tick one item down into the block below and one in from the block above, through their
// item handler capabilities, as NeoForge's hopper does.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

public class HopperBlockEntity extends BlockEntity {
    /**
     * Neither the items nor the cooldown are saved or loaded, unlike vanilla's hopper, which keeps
     * both in its data.
     */
    private final ItemStackHandler items = new ItemStackHandler(5);
    private int cooldown;

    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.HOPPER, pos, state);
    }

    public int getContainerSize() {
        return items.getSlots();
    }

    public ItemStack getItem(int slot) {
        return items.getStackInSlot(slot);
    }

    public void setItem(int slot, ItemStack stack) {
        items.setStackInSlot(slot, stack);
    }

    /** The hopper's tick: when its cooldown is over, pushes and pulls one item each, then waits 8 ticks. */
    public static void pushItemsTick(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        if (--hopper.cooldown > 0) {
            return;
        }
        IItemHandler below = level.getCapability(Capabilities.ItemHandler.BLOCK, pos.below(), Direction.UP);
        // Only a handler above is pulled from; unlike vanilla, item entities lying on the hopper
        // are never picked up.
        IItemHandler above = level.getCapability(Capabilities.ItemHandler.BLOCK, pos.above(), Direction.DOWN);
        boolean moved = below != null && moveOne(hopper.items, below);
        moved |= above != null && moveOne(above, hopper.items);
        if (moved) {
            hopper.cooldown = 8;
        }
    }

    /** Moves one item of the first slot of {@code from} that has one {@code to} takes; false when none moved. */
    private static boolean moveOne(IItemHandler from, IItemHandler to) {
        for (int i = 0; i < from.getSlots(); i++) {
            ItemStack one = from.extractItem(i, 1, true);
            for (int j = 0; !one.isEmpty() && j < to.getSlots(); j++) {
                if (to.insertItem(j, one, false).isEmpty()) {
                    from.extractItem(i, 1, false);
                    return true;
                }
            }
        }
        return false;
    }
}
