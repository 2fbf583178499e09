// Stand-in for Minecraft's SimpleWaterloggedBlock, which is not served here: a marker for blocks that hold water.
package net.minecraft.world.level.block;

/**
 * Empty, unlike vanilla, whose interface supplies default methods for taking in and giving up
 * water.
 */
public interface SimpleWaterloggedBlock {
}
