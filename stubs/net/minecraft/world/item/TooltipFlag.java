// Stand-in for Minecraft's TooltipFlag, which is not served here: the members this mod calls.
package net.minecraft.world.item;

public interface TooltipFlag {
    boolean isAdvanced();
}
