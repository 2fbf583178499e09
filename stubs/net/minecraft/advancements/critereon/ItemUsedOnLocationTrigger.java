// Stand-in for Minecraft's ItemUsedOnLocationTrigger, which is not served here: the criterion factory this mod calls.
package net.minecraft.advancements.critereon;

import net.minecraft.advancements.Criterion;
import net.minecraft.world.level.block.Block;

public class ItemUsedOnLocationTrigger {
    public static class TriggerInstance {
        public static Criterion<TriggerInstance> placedBlock(Block block) {
            return new Criterion<>();
        }
    }
}
