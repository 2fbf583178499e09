// Stand-in for Minecraft's HolderSet, which is not served here: the members this mod calls.
package net.minecraft.core;

public interface HolderSet<T> {
    int size();

    interface Named<T> extends HolderSet<T> {
    }
}
