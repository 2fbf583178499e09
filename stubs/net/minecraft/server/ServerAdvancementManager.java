// Stand-in for Minecraft's ServerAdvancementManager, which is not served here: the advancements read from
// data/<ns>/advancement/, by id.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public class ServerAdvancementManager extends SimpleJsonResourceReloadListener {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager() {
        super(new Gson(), "advancement");
    }

    @Nullable
    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        advancements.clear();
        // Parsed with plain JsonOps and no registry context, and no tree links parents; the game
        // parses with its registries and builds that tree.
        files.forEach((id, json) -> Advancement.CODEC.parse(JsonOps.INSTANCE, json)
                .resultOrPartial(error -> System.err.println(id + ": " + error))
                .ifPresent(advancement -> advancements.put(id, new AdvancementHolder(id, advancement))));
    }
}
