// Stand-in for Minecraft's LightLayer, which is not served here: the members this mod calls.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
