// Stand-in for Minecraft's DeltaTracker, which is not served here: the members this mod calls.
package net.minecraft.client;

public class DeltaTracker {
    /**
     * Always zero here, unlike Minecraft.
     */
    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return 0.0F;
    }
}
