package de.pelderix.groovy.station;

import de.pelderix.groovy.broadcast.BroadcastRegistry;
import de.pelderix.groovy.menu.HandlerSlot;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * The Station's window: six tape slots across the top, the player's own inventory underneath.
 *
 * <p>The server-side instance keeps a reference to the block entity, so that {@code stillValid}
 * can check that the block entity at the position is still the same one.
 */
public class StationMenu extends AbstractContainerMenu {

    /** Where the tape slots start. */
    public static final int TAPES_X = 35;

    /**
     * Tape slots sit at this y; INVENTORY_Y leaves room for one 18-pixel slot row plus a gap.
     */
    public static final int TAPES_Y = 96;

    public static final int INVENTORY_Y = 128;

    private final BlockPos pos;

    @Nullable
    private final StationBlockEntity station;

    /** Server side: the menu holds the block entity itself. */
    public StationMenu(int id, Inventory inventory, StationBlockEntity station) {
        this(id, inventory, station.getBlockPos(), station.tapes(), station);
    }

    /** Client side: a mirror of the six slots. */
    public static StationMenu client(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        final BlockPos pos = buf.readBlockPos();
        // The rules of the real handler — insertion validity and a stack size of one — so that
        // client-side prediction does not let in items the server refuses.
        final var mirror = new ItemStackHandler(StationBlockEntity.SLOTS) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return StationBlockEntity.isTape(stack);
            }

            @Override
            public int getSlotLimit(int slot) {
                return 1;
            }
        };
        // A null station marks the client instance; stillValid then leaves the decision to the
        // server.
        return new StationMenu(id, inventory, pos, mirror, null);
    }

    private StationMenu(int id, Inventory inventory, BlockPos pos, IItemHandler tapes,
                        @Nullable StationBlockEntity station) {
        super(BroadcastRegistry.STATION_MENU.get(), id);
        this.pos = pos;
        this.station = station;
        // Slot order is fixed: 0 to 5 tapes, 6 to 32 main inventory, 33 to 41 hotbar;
        // quickMoveStack depends on it.
        for (int i = 0; i < StationBlockEntity.SLOTS; i++) {
            addSlot(new HandlerSlot(tapes, i, TAPES_X + i * 18, TAPES_Y));
        }
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Player inventory slots 9 to 35 are the main rows: row 1, column 0 is slot 18.
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, INVENTORY_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; ++col) {
            // Hotbar slots 0 to 8, 58 pixels below the first row: three rows of 18 plus a 4-pixel
            // gap.
            addSlot(new Slot(inventory, col, 8 + col * 18, INVENTORY_Y + 58));
        }
    }

    public BlockPos pos() {
        return pos;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // Must equal the six tape slots added in the constructor.
        int tapes = StationBlockEntity.SLOTS;
        if (index < tapes) {
            // Tapes go back to the player side, filled from the hotbar end first.
            if (!moveItemStackTo(stack, tapes, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 0, tapes, false)) {
            return ItemStack.EMPTY;
        }
        // An emptied source slot is cleared through setByPlayer; a partial move only marks it
        // changed.
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        if (station == null) return true;
        // The identity check closes the menu when the block entity at pos has been replaced, even
        // by another station.
        return !station.isRemoved()
                && player.level().getBlockEntity(pos) == station
                && station.canChange(player)
                && player.canInteractWithBlock(pos, 4.0);
    }
}
