// Stand-in for Minecraft's numeric NBT tags (byte, short, int, long, float, double), which are not served here.
package net.minecraft.nbt;

public record NumericTag(byte id, Number value) implements Tag {
    @Override
    public byte getId() {
        return id;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return value.toString();
    }
}
