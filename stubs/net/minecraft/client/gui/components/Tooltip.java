// Stand-in for Minecraft's Tooltip, which is not served here: the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private Tooltip() {}

    public static Tooltip create(Component message) {
        // The message is dropped here.
        return new Tooltip();
    }
}
