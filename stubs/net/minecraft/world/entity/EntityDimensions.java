// Stand-in for Minecraft's EntityDimensions, which is not served here: the members this mod calls.
package net.minecraft.world.entity;

public record EntityDimensions(float width, float height) {
}
