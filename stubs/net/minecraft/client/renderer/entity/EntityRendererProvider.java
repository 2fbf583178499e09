// Stand-in for Minecraft's EntityRendererProvider, which is not served here: the factory shape.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /**
     * Empty here, unlike Minecraft's context.
     */
    class Context {
    }
}
