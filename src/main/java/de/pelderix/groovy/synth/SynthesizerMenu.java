/*
 * Builds the synthesizer's container menu on both sides. The server instance wraps the block
 * entity's tape handler and keeps the entity so it can check reach. The client instance reads the
 * position from the opening buffer and builds a one-slot handler with the same rules. Both go
 * through the private constructor, so slot indices and screen positions match on each side.
 * Shift-clicks move the tape between slot 0 and the player's inventory.
 */
package de.pelderix.groovy.synth;

import de.pelderix.groovy.menu.HandlerSlot;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The synthesizer's window: one tape slot, the player's own inventory underneath. Being open is
 * also what lets a player go live at this synthesizer.
 */
public class SynthesizerMenu extends AbstractContainerMenu {

    /** Where the tape slot sits, in the left column above the Live button. */
    public static final int TAPE_X = 19;
    public static final int TAPE_Y = 30;

    public static final int INVENTORY_Y = 84;

    /**
     * Taken from the block entity on the server and read from the buffer on the client.
     */
    private final BlockPos pos;

    /**
     * Null on the client instance.
     */
    @Nullable
    private final SynthesizerBlockEntity synth;

    /** Server side: the menu holds the block entity itself. */
    public SynthesizerMenu(int id, Inventory inventory, SynthesizerBlockEntity synth) {
        this(id, inventory, synth.getBlockPos(), synth.tapeSlot(), synth);
    }

    /** Client side: a mirror of the tape slot. */
    public static SynthesizerMenu client(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // The opening buffer must start with the block position, since that is the only thing read
        // from it.
        final BlockPos pos = buf.readBlockPos();
        // The rules of the real slot, so that client-side prediction matches the server.
        final var mirror = new ItemStackHandler(1) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return SynthesizerBlockEntity.isTape(stack);
            }

            @Override
            public int getSlotLimit(int slot) {
                return 1;
            }
        };
        return new SynthesizerMenu(id, inventory, pos, mirror, null);
    }

    private SynthesizerMenu(int id, Inventory inventory, BlockPos pos, IItemHandler tape,
                            @Nullable SynthesizerBlockEntity synth) {
        super(SynthRegistry.SYNTHESIZER_MENU.get(), id);
        this.pos = pos;
        this.synth = synth;
        // Slot order is fixed: 0 the tape, 1 to 27 main inventory, 28 to 36 hotbar.
        addSlot(new HandlerSlot(tape, 0, TAPE_X, TAPE_Y));
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Main inventory indices 9 to 35, in rows 18 pixels apart. Example: row 1, col 2
                // is inventory index 20 at x 44, y 102.
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; ++col) {
            // Hotbar indices 0 to 8, placed 58 below the first row, at y 142.
            addSlot(new Slot(inventory, col, 8 + col * 18, INVENTORY_Y + 58));
        }
    }

    public BlockPos pos() {
        return pos;
    }

    /** The stack in the tape slot, on either side. */
    public ItemStack tape() {
        return slots.get(0).getItem();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (index == 0) {
            // With true the move fills from the last slot down, so the tape tries the hotbar
            // before the main inventory.
            if (!moveItemStackTo(stack, 1, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 0, 1, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            // An emptied source slot is cleared; a partial move only marks the slot changed.
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returning the pre-move copy reports that something moved, while EMPTY stops the
        // shift-click loop.
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client instance leaves the decision to the server.
        return synth == null || synth.inReach(player);
    }
}
