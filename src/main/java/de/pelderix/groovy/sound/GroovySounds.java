/*
 * Adds a single sound event to the sound registry from the mod bus registration event, created
 * lazily by a supplier, and exposes it through a holder keyed by the same id.
 */
package de.pelderix.groovy.sound;

import de.pelderix.groovy.Groovy;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registered sounds.
 * <p>
 * {@code broadcast} is a variable-range event, so its audible range follows its volume.
 * </p>
*/
@EventBusSubscriber(modid = "groovy", bus = EventBusSubscriber.Bus.MOD)
public final class GroovySounds {

    private GroovySounds() {}

    public static final ResourceLocation BROADCAST_ID = Groovy.id("broadcast");

    /**
     * Built from the same key as the entry added in register, so it resolves to that sound once
     * the registry event has run.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> BROADCAST = DeferredHolder.create(Registries.SOUND_EVENT, BROADCAST_ID);

    @SubscribeEvent
    static void register(final RegisterEvent event) {
        event.register(Registries.SOUND_EVENT, BROADCAST_ID, () -> SoundEvent.createVariableRangeEvent(BROADCAST_ID));
    }
}
