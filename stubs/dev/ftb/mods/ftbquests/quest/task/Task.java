// Stand-in for FTB Quests' Task, which is not served here: the member this mod calls.
package dev.ftb.mods.ftbquests.quest.task;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public abstract class Task {
    /**
     * Writes nothing here, while FTB Quests stores the task's settings in data.
     */
    public void writeData(CompoundTag data, HolderLookup.Provider registries) {
    }
}
