// Stand-in for Minecraft's GameTestServer, which is not served here: the server gametests run on (never built here).
package net.minecraft.gametest.framework;

import net.minecraft.server.MinecraftServer;

public class GameTestServer extends MinecraftServer {
    private GameTestServer() {
        super(null, null, null);
    }
}
