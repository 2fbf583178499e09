// Stand-in for FTB Library's SNBTCompoundTag, which is not served here: a CompoundTag read from SNBT.
package dev.ftb.mods.ftblibrary.snbt;

import net.minecraft.nbt.CompoundTag;

public class SNBTCompoundTag extends CompoundTag {
}
