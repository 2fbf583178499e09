// Stand-in for Minecraft's AdvancementProgress, which is not served here: no criterion is ever granted.
package net.minecraft.advancements;

public class AdvancementProgress {
    public boolean isDone() {
        return false;
    }
}
