// Stand-in for Minecraft's BootstrapContext, which is not served here: the registration method.
package net.minecraft.data.worldgen;

import net.minecraft.resources.ResourceKey;

public interface BootstrapContext<T> {
    /**
     * Returns nothing in this stub. Minecraft's returns the registered holder.
     */
    void register(ResourceKey<T> key, T value);
}
