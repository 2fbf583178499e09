// Stand-in for Minecraft's Pose, which is not served here: the members this mod calls.
package net.minecraft.world.entity;

public enum Pose {
    STANDING
}
