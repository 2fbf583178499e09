// Stand-in for NeoForge's AdvancementProvider, which is not served here: runs the mod's generators and
// writes each advancement saved to data/<ns>/advancement/<path>.json; an id saved twice fails the run.
package net.neoforged.neoforge.common.data;

import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;

/**
 * Once the registries arrive, each generator runs in list order with a saver that encodes every
 * advancement through its codec and queues its write. The returned future completes when all
 * writes do, and a repeated id throws inside that stage, which fails the run.
 */
public class AdvancementProvider implements DataProvider {
    private final PackOutput output;
    private final CompletableFuture<HolderLookup.Provider> registries;
    private final ExistingFileHelper existingFileHelper;
    private final List<AdvancementGenerator> generators;

    public AdvancementProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> registries,
                               ExistingFileHelper existingFileHelper, List<AdvancementGenerator> generators) {
        this.output = output;
        this.registries = registries;
        this.existingFileHelper = existingFileHelper;
        this.generators = generators;
    }

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        return registries.thenCompose(provider -> {
            List<CompletableFuture<?>> writes = new ArrayList<>();
            Set<ResourceLocation> ids = new HashSet<>();
            Consumer<AdvancementHolder> saver = holder -> {
                if (!ids.add(holder.id())) {
                    throw new IllegalStateException("Duplicate advancement " + holder.id());
                }
                writes.add(DataProvider.saveStable(cache, Advancement.CODEC.encodeStart(JsonOps.INSTANCE, holder.value())
                        .result().orElseThrow(), this.output.json("data", holder.id(), "advancement")));
            };
            generators.forEach(generator -> generator.generate(provider, saver, existingFileHelper));
            return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
        });
    }

    @Override
    public String getName() {
        return "Advancements";
    }

    public interface AdvancementGenerator {
        void generate(HolderLookup.Provider registries, Consumer<AdvancementHolder> saver,
                      ExistingFileHelper existingFileHelper);
    }
}
