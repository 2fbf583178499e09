// Stand-in for Minecraft's LocalPlayer, which is not served here: the client's own Player; everything the
// mod reads is inherited.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        // Starts at the origin with angle 0, while Minecraft uses the level spawn.
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.connection = connection;
    }
}
