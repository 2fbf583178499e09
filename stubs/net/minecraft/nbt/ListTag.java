// Stand-in for Minecraft's ListTag, which is not served here: the members this mod calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public int getElementType() {
        return list.isEmpty() ? 0 : list.getFirst().getId();
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        list.forEach(t -> copy.list.add(t.copy()));
        return copy;
    }

    @Override
    public Tag get(int i) {
        return list.get(i);
    }

    public CompoundTag getCompound(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override
    public int size() {
        return list.size();
    }

    /**
     * Takes a tag of any type; Minecraft's ListTag refuses one whose type differs from its
     * elements'.
     */
    @Override
    public void add(int i, Tag tag) {
        list.add(i, tag);
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
