// Stand-in for Minecraft's PushReaction, which is not served here: the members this mod calls.
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL,
    DESTROY,
    BLOCK
}
