// Stand-in for Minecraft's AdvancementRequirements, which is not served here: the strategy this mod names.
package net.minecraft.advancements;

public final class AdvancementRequirements {
    private AdvancementRequirements() {}

    public enum Strategy {
        AND,
        OR
    }
}
