// Stand-in for Minecraft's PlayerTrigger, which is not served here: triggering awards the player every
// criterion of the loaded advancements that names this trigger (the mod's carry no player predicate).
package net.minecraft.advancements.critereon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class PlayerTrigger implements CriterionTrigger<PlayerTrigger.TriggerInstance> {
    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    public void trigger(ServerPlayer player) {
        ResourceLocation id = BuiltInRegistries.TRIGGER_TYPE.getKey(this);
        for (AdvancementHolder holder : player.getServer().getAdvancements().getAllAdvancements()) {
            holder.value().criteria().forEach((name, criterion) -> {
                // Any player condition in the criterion is ignored, unlike Minecraft's trigger,
                // which tests the instance's player predicate before awarding.
                if (criterion.trigger().equals(id)) {
                    player.getAdvancements().award(holder, name);
                }
            });
        }
    }

    public record TriggerInstance(Optional<?> player) {
        @SuppressWarnings("unchecked")
        static final Codec<TriggerInstance> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.PASSTHROUGH.optionalFieldOf("player").forGetter(t -> (Optional<Dynamic<?>>) t.player()))
                .apply(i, TriggerInstance::new));
    }
}
