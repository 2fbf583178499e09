// Stand-in for Minecraft's PackOutput, which is not served here: the output folder, and where in it a
// provider's file goes.
package net.minecraft.data;

import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;

public class PackOutput {
    private final Path outputFolder;

    public PackOutput(Path outputFolder) {
        this.outputFolder = outputFolder;
    }

    public Path getOutputFolder() {
        return outputFolder;
    }

    /** A JSON file of root ("data" or "assets"): root/namespace/kind/path.json under the output folder. */
    public Path json(String root, ResourceLocation id, String kind) {
        return outputFolder.resolve(root + "/" + id.getNamespace() + "/" + kind + "/" + id.getPath() + ".json");
    }
}
