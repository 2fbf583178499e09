// Stand-in for Minecraft's InteractionHand, which is not served here: the members this mod calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
