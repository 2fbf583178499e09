// Stand-in for FTB Quests' Reward, which is not served here: the member this mod calls.
package dev.ftb.mods.ftbquests.quest.reward;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public abstract class Reward {
    /**
     * Writes nothing here, while FTB Quests stores the reward's settings in data.
     */
    public void writeData(CompoundTag data, HolderLookup.Provider registries) {
    }
}
