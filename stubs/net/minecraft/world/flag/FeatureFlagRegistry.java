// Stand-in for Minecraft's FeatureFlagRegistry, which is not served here: the members this mod calls.
package net.minecraft.world.flag;

public class FeatureFlagRegistry {
    private final FeatureFlagSet all = new FeatureFlagSet();

    public FeatureFlagSet allFlags() {
        return all;
    }
}
