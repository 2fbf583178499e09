package de.pelderix.groovy.synth;

import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.song.SongRegistry;
import de.pelderix.groovy.song.SongSaveReceiver;
import de.pelderix.groovy.song.TapeContents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Holds the synthesizer's single tape slot. Saving a song records it onto the tape, and the
 * tape is dropped as an item when the block spills its contents.
 */
public class SynthesizerBlockEntity extends BlockEntity implements SongSaveReceiver {

    /** Extra reach a save tolerates beyond the normal interaction range. */
    public static final double REACH_SLACK = 4.0;

    /**
     * One slot that accepts only blank or written tapes and holds at most one item, so the tape
     * read in tape() is always a single item.
     */
    private final ItemStackHandler tape = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(final int slot, final ItemStack stack) {
            return isTape(stack);
        }

        @Override
        public int getSlotLimit(final int slot) {
            return 1;
        }

        @Override
        protected void onContentsChanged(final int slot) {
            // Marks the block entity dirty so a changed tape is written on the next save.
            setChanged();
        }
    };

    public SynthesizerBlockEntity(final BlockPos pos, final BlockState state) {
        super(SynthRegistry.SYNTHESIZER_ENTITY.get(), pos, state);
    }

    /** Blank and written tapes both count. */
    public static boolean isTape(final ItemStack stack) {
        return stack.is(SongRegistry.BLANK_TAPE.get()) || stack.is(SongRegistry.TAPE.get());
    }

    public ItemStackHandler tapeSlot() {
        return this.tape;
    }

    public ItemStack tape() {
        return this.tape.getStackInSlot(0);
    }

    /** Whether the player is in this level and can still reach this synthesizer block. */
    public boolean inReach(final Player player) {
        // The level null check comes first so the later calls on it cannot fail. The block check
        // refuses a lingering entity whose block has been replaced.
        return this.level != null
                && !this.isRemoved()
                && player.level() == this.level
                && this.level.getBlockState(this.worldPosition).is(SynthRegistry.SYNTHESIZER.get())
                && player.canInteractWithBlock(this.worldPosition, REACH_SLACK);
    }

    @Override
    public boolean canSave(final ServerPlayer player) {
        // With the synthesizer toggle off, saving is refused even when a tape is loaded.
        return CommonConfig.SYNTHESIZER.get()
                && this.inReach(player)
                && isTape(this.tape());
    }

    @Override
    public void onSongSaved(final ServerPlayer player, final TapeContents contents) {
        final ItemStack current = this.tape();
        // The slot may have changed since canSave, so nothing is recorded unless a tape is still
        // there.
        if (!isTape(current)) {
            return;
        }
        // A written tape is copied; a blank one is turned into a written tape.
        final ItemStack recorded = current.is(SongRegistry.TAPE.get())
                ? current.copy()
                : current.transmuteCopy(SongRegistry.TAPE.get(), 1);
        // The contents go onto a copy that then replaces the slot, so onContentsChanged fires and
        // the change is saved.
        recorded.set(SongRegistry.TAPE_CONTENTS.get(), contents);
        this.tape.setStackInSlot(0, recorded);
    }

    /** On the server, empties the slot and drops the tape as an item at this position. */
    void spill() {
        if (this.level == null || this.level.isClientSide) {
            return;
        }
        final ItemStack stack = this.tape();
        if (stack.isEmpty()) {
            return;
        }
        // The slot is emptied before the drop, so a second spill finds nothing and cannot drop the
        // tape again.
        this.tape.setStackInSlot(0, ItemStack.EMPTY);
        Containers.dropItemStack(this.level, this.worldPosition.getX(), this.worldPosition.getY(), this.worldPosition.getZ(), stack);
    }

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("tape", this.tape.serializeNBT(registries));
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Uses the same "tape" key as saveAdditional. A missing key yields an empty compound, not
        // null.
        this.tape.deserializeNBT(registries, tag.getCompound("tape"));
    }
}
