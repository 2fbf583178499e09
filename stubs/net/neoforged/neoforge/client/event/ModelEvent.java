// Stand-in for NeoForge's ModelEvent, which is not served here: extra model registration (no baking).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ModelEvent extends Event implements IModBusEvent {
    public static class RegisterAdditional extends ModelEvent {
        /**
         * Discarded; NeoForge loads and bakes the model.
         */
        public void register(ModelResourceLocation model) {}
    }
}
