// Stand-in for Minecraft's ClientPacketListener, which is not served here: the members this mod calls
// (no connection is ever made, see Minecraft.getConnection).
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener {
    public RegistryAccess registryAccess() {
        return null;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return false;
    }
}
