// Stand-in for Minecraft's ItemProperties, which is not served here: the members this mod calls.
package net.minecraft.client.renderer.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemProperties {
    private ItemProperties() {}

    /**
     * Registers nothing here, unlike Minecraft.
     */
    public static void register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {}
}
