// Stand-in for NeoForge's BlockModelProvider, which is not served here: models are named, not written.
package net.neoforged.neoforge.client.model.generators;

import net.minecraft.resources.ResourceLocation;

public class BlockModelProvider {
    public ModelFile.ExistingModelFile getExistingFile(ResourceLocation location) {
        return new ModelFile.ExistingModelFile();
    }

    public ModelFile carpet(String name, ResourceLocation wool) {
        return new ModelFile();
    }
}
