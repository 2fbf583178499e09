// Stand-in for Minecraft's ItemLike, which is not served here: the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
