// Stand-in for Minecraft's ClientLevel, which is not served here: a client-side Level; everything the mod
// reads is inherited.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }
}
