// Stand-in for Minecraft's Packet, which is not served here: only the type is used.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
