// Stand-in for Minecraft's Holder, which is not served here: the members this mod and the stand-ins call.
package net.minecraft.core;

public interface Holder<T> {
    T value();
}
