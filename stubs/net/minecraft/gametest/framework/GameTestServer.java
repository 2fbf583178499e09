// Stand-in for Minecraft's GameTestServer, which is not served here: the server game tests run on; the host
// builds it for --gametest.
package net.minecraft.gametest.framework;

import java.nio.file.Path;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;

public class GameTestServer extends MinecraftServer {
    public GameTestServer(Path worldPath, RegistryAccess.Frozen registryAccess, ResourceManager resourceManager) {
        super(worldPath, registryAccess, resourceManager);
    }
}
