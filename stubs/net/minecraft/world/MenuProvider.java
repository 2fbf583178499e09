// Stand-in for Minecraft's MenuProvider, which is not served here: the members this mod calls or overrides.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
