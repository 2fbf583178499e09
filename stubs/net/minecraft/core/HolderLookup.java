// Stand-in for Minecraft's HolderLookup, which is not served here: only the types are used.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
