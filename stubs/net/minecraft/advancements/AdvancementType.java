// Stand-in for Minecraft's AdvancementType, which is not served here: the constants this mod names.
package net.minecraft.advancements;

public enum AdvancementType {
    TASK,
    GOAL
}
