// Stand-in for Minecraft's DoubleBlockHalf, which is not served here: the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

/**
 * toString gives UPPER or LOWER here, whereas Minecraft's gives the serialized name.
 */
public enum DoubleBlockHalf implements StringRepresentable {
    UPPER,
    LOWER;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
