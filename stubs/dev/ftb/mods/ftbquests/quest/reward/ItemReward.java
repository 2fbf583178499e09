// Stand-in for FTB Quests' ItemReward, which is not served here: the member this mod calls.
package dev.ftb.mods.ftbquests.quest.reward;

import net.minecraft.world.item.ItemStack;

public class ItemReward extends Reward {
    public ItemStack getItem() {
        // Always the empty stack here, while FTB Quests returns the reward's item.
        return ItemStack.EMPTY;
    }
}
