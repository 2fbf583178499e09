// Stand-in for NeoForge's ModelProvider, which is not served here: the checks its model builders make
// against the existing files (nothing is written).
package net.neoforged.neoforge.client.model.generators;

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

    protected ModelProvider(PackOutput output, String modid, ExistingFileHelper existingFileHelper) {
        this.modid = modid;
        this.existingFileHelper = existingFileHelper;
    }

    /** A model builder's texture reference: fails the run if the texture is missing. */
    void texture(ResourceLocation texture) {
        if (!existingFileHelper.exists(texture, TEXTURE)) {
            throw new IllegalStateException("Texture " + texture + " does not exist");
        }
    }
}
