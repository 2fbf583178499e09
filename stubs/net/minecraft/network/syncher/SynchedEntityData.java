// Stand-in for Minecraft's SynchedEntityData, which is not served here: only the types are used.
package net.minecraft.network.syncher;

public class SynchedEntityData {
    public static class Builder {
    }
}
