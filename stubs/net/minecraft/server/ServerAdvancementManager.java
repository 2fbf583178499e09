// Stand-in for Minecraft's ServerAdvancementManager, which is not served here: the advancements read from
// data/<ns>/advancement/, by id.
package net.minecraft.server;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    @Nullable
    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }

    public void reload(ResourceManager resources) {
        advancements.clear();
        resources.listResources("advancement", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                    file.getPath().substring("advancement/".length(), file.getPath().length() - ".json".length()));
            try (Reader reader = resource.openAsReader()) {
                Advancement.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader))
                        .resultOrPartial(error -> System.err.println(file + ": " + error))
                        .ifPresent(advancement -> advancements.put(id, new AdvancementHolder(id, advancement)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
