// Stand-in for Minecraft's ModelManager, which is not served here: no model is baked.
package net.minecraft.client.resources.model;

public class ModelManager {
    public BakedModel getModel(ModelResourceLocation location) {
        // Always null here, while Minecraft falls back to the missing model.
        return null;
    }
}
