// Stand-in for Minecraft's LootTableProvider, which is not served here: runs each sub-provider and writes its
// tables, of the entry's parameter set, to data/<ns>/loot_table/<path>.json; a required table missing fails
// the run.
package net.minecraft.data.loot;

import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public class LootTableProvider implements DataProvider {
    private final PackOutput output;
    private final Set<ResourceKey<LootTable>> requiredTables;
    private final List<SubProviderEntry> subProviders;
    private final CompletableFuture<HolderLookup.Provider> registries;

    public LootTableProvider(PackOutput output, Set<ResourceKey<LootTable>> requiredTables,
                             List<SubProviderEntry> subProviders, CompletableFuture<HolderLookup.Provider> registries) {
        this.output = output;
        this.requiredTables = requiredTables;
        this.subProviders = subProviders;
        this.registries = registries;
    }

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        return registries.thenCompose(provider -> {
            List<CompletableFuture<?>> writes = new ArrayList<>();
            Set<ResourceKey<LootTable>> written = new HashSet<>();
            for (SubProviderEntry entry : subProviders) {
                entry.provider().apply(provider).generate((key, builder) -> {
                    if (!written.add(key)) {
                        throw new IllegalStateException("Duplicate loot table " + key.location());
                    }
                    LootTable table = builder.setParamSet(entry.paramSet()).build();
                    writes.add(DataProvider.saveStable(cache, LootTable.CODEC.encodeStart(JsonOps.INSTANCE, table)
                            .result().orElseThrow(), output.json("data", key.location(), "loot_table")));
                });
            }
            // Minecraft's provider also validates every built table and fails the run on reported
            // problems. This stub only checks for missing required keys.
            requiredTables.stream().filter(key -> !written.contains(key)).findFirst().ifPresent(key -> {
                throw new IllegalStateException("Missing required loot table " + key.location());
            });
            return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
        });
    }

    @Override
    public String getName() {
        return "Loot Tables";
    }

    public record SubProviderEntry(Function<HolderLookup.Provider, BlockLootSubProvider> provider,
                                   LootContextParamSet paramSet) {
    }
}
