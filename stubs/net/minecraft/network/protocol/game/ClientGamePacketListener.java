// Stand-in for Minecraft's ClientGamePacketListener, which is not served here: only the type is used.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
