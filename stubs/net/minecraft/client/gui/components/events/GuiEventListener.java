// Stand-in for Minecraft's GuiEventListener, which is not served here: only the type.
package net.minecraft.client.gui.components.events;

/**
 * No methods here, while Minecraft's interface declares the input handlers.
 */
public interface GuiEventListener {
}
