// Stand-in for FTB Quests' ItemTask, which is not served here: the member this mod calls.
package dev.ftb.mods.ftbquests.quest.task;

import net.minecraft.world.item.ItemStack;

public class ItemTask extends Task {
    public ItemStack getItemStack() {
        // Always the empty stack here, while FTB Quests returns the item the task asks for.
        return ItemStack.EMPTY;
    }
}
