// Stand-in for NeoForge's BlockModelProvider, which is not served here: existing models are checked; the
// ones built are kept to be written.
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
        return new ModelFile.ExistingModelFile(location);
    }

    public ModelFile cubeAll(String name, ResourceLocation texture) {
        return build(name, "minecraft:block/cube_all", "all", texture);
    }

    public ModelFile carpet(String name, ResourceLocation wool) {
        return build(name, "minecraft:block/carpet", "wool", wool);
    }

    private ModelFile build(String name, String parent, String key, ResourceLocation texture) {
        // Always under block/; NeoForge keeps a name already holding a folder.
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(modid, "block/" + name);
        withParent(location, parent, key, texture);
        return new ModelFile(location);
    }
}
