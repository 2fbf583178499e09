/*
 * Puts an item handler's slot into a menu, limiting stacks without writing to the handler.
 */
package de.pelderix.groovy.menu;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * A slot over an item handler. NeoForge's own limit check writes the slot to find the limit,
 * and each write fires the handler's change hook (a station rebuilds its playlist on it); this
 * one reads the limit without writing.
 */
public class HandlerSlot extends SlotItemHandler {

    public HandlerSlot(IItemHandler handler, int index, int x, int y) {
        super(handler, index, x, y);
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        // Takes the smaller of the item's own stack size and the handler's limit; a handler limit
        // of 1 holds one item, even of a stackable kind.
        return Math.min(stack.getMaxStackSize(), getItemHandler().getSlotLimit(getSlotIndex()));
    }
}
