/*
 * Holds a cassette rack's tape slots and keeps saved data, clients and neighbours in step with
 * them. Every content change reported by the ItemStackHandler runs changed(). That covers insert,
 * take, spill and outside handlers. changed() marks the entity dirty and, on the server, sends a
 * block update that the client reads through getUpdateTag. tape, filled, count and songHex read
 * the slots by index.
 */
package de.pelderix.groovy.rack;

import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.logic.rack.RackLayout;
import de.pelderix.groovy.song.SongRegistry;
import de.pelderix.groovy.song.TapeContents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

public class CassetteRackBlockEntity extends BlockEntity {

    /**
     * Twelve slots, RackLayout.SLOTS; filled(), count() and spill() walk the same count.
     */
    private final ItemStackHandler tapes = new ItemStackHandler(RackLayout.SLOTS) {
        // Stacks offered through insertItem are checked here. While the rack is disabled in the
        // config nothing goes in, and otherwise only stacks in the tapes tag are accepted.
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return CommonConfig.CASSETTE_RACK.get() && isTape(stack);
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        protected void onContentsChanged(int slot) {
            changed();
        }
    };

    public CassetteRackBlockEntity(BlockPos pos, BlockState state) {
        super(RackRegistry.CASSETTE_RACK_ENTITY.get(), pos, state);
    }

    public static boolean isTape(ItemStack stack) {
        return !stack.isEmpty() && stack.is(RackRegistry.TAPES);
    }

    public ItemStackHandler tapes() {
        return tapes;
    }

    public ItemStack tape(int slot) {
        return tapes.getStackInSlot(slot);
    }

    /**
     * Index i of the result is true when slot i holds a stack.
     */
    public boolean[] filled() {
        boolean[] out = new boolean[RackLayout.SLOTS];
        for (int i = 0; i < out.length; i++) {
            out[i] = !tapes.getStackInSlot(i).isEmpty();
        }
        return out;
    }

    public int count() {
        int n = 0;
        for (int i = 0; i < RackLayout.SLOTS; i++) {
            if (!tapes.getStackInSlot(i).isEmpty()) {
                n++;
            }
        }
        return n;
    }

    /**
     * Returns null when the slot is empty or its stack carries no tape contents.
     */
    public String songHex(int slot) {
        TapeContents contents = tapes.getStackInSlot(slot).get(SongRegistry.TAPE_CONTENTS.get());
        return contents == null ? null : contents.id().hex();
    }

    /**
     * Offers a one-item copy. A leftover means the slot is taken, the item is not a tape or the
     * rack is disabled, and then the held stack stays untouched. Only after a successful insert is
     * one item consumed from it.
     */
    public boolean insert(int slot, ItemStack stack, Player player) {
        ItemStack rest = tapes.insertItem(slot, stack.copyWithCount(1), false);
        if (!rest.isEmpty()) {
            return false;
        }

        stack.consume(1, player);
        return true;
    }

    /**
     * Returns an empty stack when the slot is empty.
     */
    public ItemStack take(int slot) {
        return tapes.extractItem(slot, 1, false);
    }

    /**
     * Runs only on the server. Each slot is cleared before its stack is dropped, so the rack no
     * longer holds what went into the world.
     */
    void spill() {
        if (level == null || level.isClientSide) {
            return;
        }
        for (int slot = 0; slot < RackLayout.SLOTS; slot++) {
            ItemStack stack = tapes.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                tapes.setStackInSlot(slot, ItemStack.EMPTY);
                Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), stack);
            }
        }
    }

    /**
     * setChanged marks the data for saving. UPDATE_CLIENTS resends the entity data so clients see
     * the new slots, and neighbours are told the output signal may have changed.
     */
    private void changed() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("tapes", tapes.serializeNBT(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Without the key, the slots keep their current contents.
        if (tag.contains("tapes")) {
            tapes.deserializeNBT(registries, tag.getCompound("tapes"));
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Carries only the tapes, not the base data. ClientboundBlockEntityDataPacket.create
        // builds its payload from this tag.
        CompoundTag tag = new CompoundTag();
        tag.put("tapes", tapes.serializeNBT(registries));
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
