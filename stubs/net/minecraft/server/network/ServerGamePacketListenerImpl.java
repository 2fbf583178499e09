// Stand-in for Minecraft's ServerGamePacketListenerImpl, which is not served here: packets are not sent.
package net.minecraft.server.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ServerGamePacketListenerImpl {
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        // Always true, whatever the client registered.
        return true;
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
    }
}
