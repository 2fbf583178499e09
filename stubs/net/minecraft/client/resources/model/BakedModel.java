// Stand-in for Minecraft's BakedModel, which is not served here: only the type.
package net.minecraft.client.resources.model;

public interface BakedModel {
}
