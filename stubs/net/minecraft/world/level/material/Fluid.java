// Stand-in for Minecraft's Fluid, which is not served here: the members this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.LevelReader;

public class Fluid {
    private final FluidState source = new FluidState(this);

    public FluidState defaultFluidState() {
        return source;
    }

    public FluidState getSource(boolean falling) {
        return source;
    }

    /**
     * The delay is fixed for every fluid here, whereas Minecraft's depends on the fluid, with lava
     * slower.
     */
    public int getTickDelay(LevelReader level) {
        return 5;
    }
}
