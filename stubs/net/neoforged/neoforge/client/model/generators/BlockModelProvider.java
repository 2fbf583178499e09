// Stand-in for NeoForge's BlockModelProvider, which is not served here: models are checked, not written.
package net.neoforged.neoforge.client.model.generators;

import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

public class BlockModelProvider extends ModelProvider {
    public BlockModelProvider(PackOutput output, String modid, ExistingFileHelper existingFileHelper) {
        super(output, modid, existingFileHelper);
    }

    public ModelFile.ExistingModelFile getExistingFile(ResourceLocation location) {
        if (!existingFileHelper.exists(location, MODEL)) {
            throw new IllegalStateException("Model " + location + " does not exist");
        }
        return new ModelFile.ExistingModelFile();
    }

    public ModelFile cubeAll(String name, ResourceLocation texture) {
        texture(texture);
        return new ModelFile();
    }

    public ModelFile carpet(String name, ResourceLocation wool) {
        texture(wool);
        return new ModelFile();
    }
}
