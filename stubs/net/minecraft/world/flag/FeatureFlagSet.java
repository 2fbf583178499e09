// Stand-in for Minecraft's FeatureFlagSet, which is not served here: the members this mod calls.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
}
