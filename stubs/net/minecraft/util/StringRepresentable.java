// Stand-in for Minecraft's StringRepresentable, which is not served here: the members this mod calls.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
