// Stand-in for NeoForge's DataPackRegistryEvent, which is not served here: registries whose entries
// come from data packs.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class DataPackRegistryEvent extends Event implements IModBusEvent {
    /** Each registry asked for joins DataPackRegistriesHooks' list. */
    public static final class NewRegistry extends DataPackRegistryEvent {
        public <T> void dataPackRegistry(ResourceKey<Registry<T>> registryKey, Codec<T> codec, Codec<T> networkCodec) {
            DataPackRegistriesHooks.REGISTRIES.add(new DataPackRegistry<>(registryKey, codec, networkCodec));
        }
    }

    public record DataPackRegistry<T>(ResourceKey<Registry<T>> key, Codec<T> codec, Codec<T> networkCodec) {
    }
}
