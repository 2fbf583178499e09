// Stand-in for NeoForge's DataPackRegistryEvent, which is not served here: registries whose entries
// come from data packs.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class DataPackRegistryEvent extends Event implements IModBusEvent {
    public static final class NewRegistry extends DataPackRegistryEvent {
        private final List<DataPackRegistry<?>> registries = new ArrayList<>();

        public <T> void dataPackRegistry(ResourceKey<Registry<T>> registryKey, Codec<T> codec, Codec<T> networkCodec) {
            registries.add(new DataPackRegistry<>(registryKey, codec, networkCodec));
            DataPackRegistriesHooks.REGISTRIES.add(registries.getLast());
        }

        public List<DataPackRegistry<?>> getRegistries() {
            return registries;
        }
    }

    public record DataPackRegistry<T>(ResourceKey<Registry<T>> key, Codec<T> codec, Codec<T> networkCodec) {
    }
}
