// Stand-in for NeoForge's DatapackBuiltinEntriesProvider, which is not served here: runs each registry's
// bootstrap and writes the entries of the given namespaces through the registry's codec to
// data/<ns>/<registry namespace>/<registry path>/<path>.json.
package net.neoforged.neoforge.common.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DataPackRegistriesHooks;

public class DatapackBuiltinEntriesProvider implements DataProvider {
    private final PackOutput output;
    private final RegistrySetBuilder datapackEntriesBuilder;
    private final Set<String> modIds;

    /**
     * registries goes unused in this stub; NeoForge builds these entries on top of that lookup.
     */
    public DatapackBuiltinEntriesProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> registries,
                                          RegistrySetBuilder datapackEntriesBuilder, Set<String> modIds) {
        this.output = output;
        this.datapackEntriesBuilder = datapackEntriesBuilder;
        this.modIds = modIds;
    }

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        List<CompletableFuture<?>> writes = new ArrayList<>();
        datapackEntriesBuilder.entries().forEach(registry -> write(cache, registry, writes));
        return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
    }

    @SuppressWarnings("unchecked")
    private <T> void write(CachedOutput cache, RegistrySetBuilder.RegistryStub<T> registry, List<CompletableFuture<?>> writes) {
        ResourceLocation type = registry.key().location();
        Codec<T> codec = (Codec<T>) DataPackRegistriesHooks.getDataPackRegistries().stream()
                .filter(r -> r.key().equals(registry.key())).findFirst()
                .orElseThrow(() -> new IllegalStateException("No data-pack registry " + type)).codec();
        registry.bootstrap().run((key, value) -> {
            ResourceLocation id = key.location();
            if (modIds.contains(id.getNamespace())) {
                writes.add(DataProvider.saveStable(cache, codec.encodeStart(JsonOps.INSTANCE, value).result().orElseThrow(),
                        output.json("data", id, type.getNamespace() + "/" + type.getPath())));
            }
        });
    }

    @Override
    public String getName() {
        return "Registries";
    }
}
