// Stand-in for Minecraft's PlayerTrigger, which is not served here: triggering grants nothing.
package net.minecraft.advancements.critereon;

import java.util.Optional;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

public class PlayerTrigger implements CriterionTrigger<PlayerTrigger.TriggerInstance> {
    public void trigger(ServerPlayer player) {}

    public record TriggerInstance(Optional<?> player) {
    }
}
