// Stand-in for Minecraft's MobCategory, which is not served here: the members this mod calls.
package net.minecraft.world.entity;

public enum MobCategory {
    MISC
}
