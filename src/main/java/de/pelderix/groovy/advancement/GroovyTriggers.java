package de.pelderix.groovy.advancement;

import de.pelderix.groovy.Groovy;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.critereon.PlayerTrigger;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's advancement triggers. All three reuse the vanilla
 * `PlayerTrigger` codec, so datapacks need no custom trigger parser.
 */
public final class GroovyTriggers {

    private GroovyTriggers() {
    }

    public static final DeferredRegister<CriterionTrigger<?>> TRIGGERS =
            DeferredRegister.create(Registries.TRIGGER_TYPE, Groovy.MOD_ID);

    /** The player saved a song. */
    public static final DeferredHolder<CriterionTrigger<?>, PlayerTrigger> SAVED_SONG =
            TRIGGERS.register("saved_song", PlayerTrigger::new);

    /** The player tuned in a broadcast that actually reaches them. */
    public static final DeferredHolder<CriterionTrigger<?>, PlayerTrigger> TUNED_RADIO =
            TRIGGERS.register("tuned_radio", PlayerTrigger::new);

    /** The player went live. */
    public static final DeferredHolder<CriterionTrigger<?>, PlayerTrigger> WENT_LIVE =
            TRIGGERS.register("went_live", PlayerTrigger::new);

    /**
     * The holders above resolve only after this register runs on the mod bus. Until then, fire and
     * criterion cannot get a trigger.
     */
    public static void init(IEventBus modBus) {
        TRIGGERS.register(modBus);
    }

    /** One-line firing site for the mod's triggers. */
    public static void fire(Supplier<PlayerTrigger> trigger, ServerPlayer player) {
        // Takes the Supplier so callers pass the holder itself, as in fire(TUNED_RADIO, player).
        // The trigger is looked up at fire time, after registration.
        trigger.get().trigger(player);
    }

    /** The criterion for datagen / manual advancements. */
    public static Criterion<PlayerTrigger.TriggerInstance> criterion(
            Supplier<PlayerTrigger> trigger) {
        // An empty player predicate matches any player, so the criterion completes the first time
        // the trigger fires.
        return trigger.get().createCriterion(
                new PlayerTrigger.TriggerInstance(Optional.empty()));
    }
}
