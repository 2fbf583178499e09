// Stand-in for Minecraft's PreparableReloadListener, which is not served here: a listener the host runs once
// the resources are there.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /**
     * Synchronous, unlike the game's.
     */
    void onResourceManagerReload(ResourceManager manager);
}
