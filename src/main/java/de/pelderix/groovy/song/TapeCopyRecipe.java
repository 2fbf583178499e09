/*
 * Defines a crafting recipe that copies a recorded tape, using up a blank tape. matches, assemble
 * and getRemainingItems each rescan the grid through tapeSlot, so all three agree on which slot
 * holds the source tape. The source comes back as a remaining item, while the blank is used up.
 */
package de.pelderix.groovy.song;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * A recorded tape and a blank tape, anywhere in the grid, make a copy of the tape; the original
 * stays in its slot.
 */
public class TapeCopyRecipe extends CustomRecipe {

    public TapeCopyRecipe(CraftingBookCategory category) {
        super(category);
    }

    private static boolean recorded(ItemStack stack) {
        // A tape counts as recorded only if it carries the contents component. A tape without that
        // component is neither recorded nor blank here, so it fails the grid.
        return stack.is(SongRegistry.TAPE.get()) && stack.has(SongRegistry.TAPE_CONTENTS.get());
    }

    /** The recorded tape's slot, or -1 unless the grid holds exactly one tape and one blank. */
    private static int tapeSlot(CraftingInput input) {
        int tape = -1;
        int blanks = 0;
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            // A second recorded tape fails this test and a second blank fails the next, so either
            // falls to the reject branch, as does any other item.
            if (recorded(stack) && tape < 0) {
                tape = i;
            } else if (stack.is(SongRegistry.BLANK_TAPE.get()) && blanks == 0) {
                blanks++;
            } else {
                return -1;
            }
        }
        // A grid holding only a blank leaves tape at -1, so it still fails.
        return blanks == 1 ? tape : -1;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return tapeSlot(input) >= 0;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        int slot = tapeSlot(input);
        // copyWithCount keeps the source's components, so the result carries the same recorded
        // contents.
        return slot < 0 ? ItemStack.EMPTY : input.getItem(slot).copyWithCount(1);
    }

    @Override
    public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        NonNullList<ItemStack> out = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        int slot = tapeSlot(input);
        if (slot >= 0) {
            // The grid takes one of each input. Putting a single copy back in the source slot is
            // what leaves the original in place.
            out.set(slot, input.getItem(slot).copyWithCount(1));
        }
        return out;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Any grid of at least two cells fits, including the 2 by 2 inventory grid.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return TapeRecipes.TAPE_COPY.get();
    }
}
