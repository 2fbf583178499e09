// Stand-in for NeoForge's ModelProvider, which is not served here: keeps the models its builders make,
// checking the textures they name against the existing files, and writes them to
// assets/<ns>/models/<path>.json.
package net.neoforged.neoforge.client.model.generators;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

public abstract class ModelProvider {
    static final ExistingFileHelper.ResourceType TEXTURE =
            new ExistingFileHelper.ResourceType(PackType.CLIENT_RESOURCES, ".png", "textures");
    static final ExistingFileHelper.ResourceType MODEL =
            new ExistingFileHelper.ResourceType(PackType.CLIENT_RESOURCES, ".json", "models");
    protected final String modid;
    protected final ExistingFileHelper existingFileHelper;
    private final PackOutput output;
    private final Map<ResourceLocation, JsonObject> generatedModels = new LinkedHashMap<>();

    protected ModelProvider(PackOutput output, String modid, ExistingFileHelper existingFileHelper) {
        this.output = output;
        this.modid = modid;
        this.existingFileHelper = existingFileHelper;
    }

    /** A model builder's texture reference: fails the run if the texture is missing. */
    void texture(ResourceLocation texture) {
        if (!existingFileHelper.exists(texture, TEXTURE)) {
            throw new IllegalStateException("Texture " + texture + " does not exist");
        }
    }

    /** A model on {@code parent}, kept to be written; its texture {@code key} (if any) is checked. */
    JsonObject withParent(ResourceLocation location, String parent, String key, ResourceLocation texture) {
        JsonObject json = new JsonObject();
        // The parent is not checked; NeoForge's withExistingParent throws when it is missing.
        json.addProperty("parent", parent);
        if (key != null) {
            texture(texture);
            JsonObject textures = new JsonObject();
            textures.addProperty(key, texture.toString());
            json.add("textures", textures);
        }
        // A repeated location replaces the earlier model; NeoForge's getBuilder returns the
        // existing builder.
        generatedModels.put(location, json);
        return json;
    }

    CompletableFuture<?> save(CachedOutput cache) {
        return CompletableFuture.allOf(generatedModels.entrySet().stream().map(e -> DataProvider.saveStable(cache,
                e.getValue(), output.json("assets", e.getKey(), "models"))).toArray(CompletableFuture[]::new));
    }
}
