// Stand-in for Minecraft's EntityRenderer, which is not served here: only the type (no drawing).
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    /**
     * The context is ignored and nothing is drawn here.
     */
    protected EntityRenderer(EntityRendererProvider.Context context) {}
}
