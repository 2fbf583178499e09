// Stand-in for NeoForge's GlobalLootModifierProvider, which is not served here: keeps the modifiers the mod's
// provider adds and, when run, writes each through its codec to data/<modid>/loot_modifiers/<name>.json, and
// the list of them to data/neoforge/loot_modifiers/global_loot_modifiers.json.
package net.neoforged.neoforge.common.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;

/**
 * While start runs, modifiers are collected under their names. Run then writes each one through
 * the dispatch codec, followed by a list of their modid:name ids with replace false; a repeated
 * name keeps its first place in that list but its last modifier.
 */
public abstract class GlobalLootModifierProvider implements DataProvider {
    private final PackOutput output;
    private final String modid;
    private final Map<String, IGlobalLootModifier> toSerialize = new LinkedHashMap<>();

    /**
     * The registries are dropped here and encoding uses plain JsonOps, where NeoForge's provider
     * waits for them and encodes with their serialization context.
     */
    public GlobalLootModifierProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> registries,
                                      String modid) {
        this.output = output;
        this.modid = modid;
    }

    protected abstract void start();

    protected void add(String modifier, IGlobalLootModifier instance) {
        toSerialize.put(modifier, instance);
    }

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        start();
        List<CompletableFuture<?>> writes = new ArrayList<>();
        JsonArray entries = new JsonArray();
        toSerialize.forEach((name, modifier) -> {
            entries.add(modid + ":" + name);
            writes.add(DataProvider.saveStable(cache, IGlobalLootModifier.DIRECT_CODEC.encodeStart(JsonOps.INSTANCE, modifier)
                    .result().orElseThrow(), output.json("data", ResourceLocation.fromNamespaceAndPath(modid, name), "loot_modifiers")));
        });
        JsonObject list = new JsonObject();
        list.addProperty("replace", false);
        list.add("entries", entries);
        writes.add(DataProvider.saveStable(cache, list,
                output.json("data", ResourceLocation.fromNamespaceAndPath("neoforge", "global_loot_modifiers"), "loot_modifiers")));
        return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
    }

    @Override
    public String getName() {
        return "Global Loot Modifiers: " + modid;
    }
}
