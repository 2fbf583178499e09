// Stand-in for Minecraft's NarratableEntry, which is not served here: only the type.
package net.minecraft.client.gui.narration;

/**
 * No methods here, while Minecraft's interface declares the narration methods.
 */
public interface NarratableEntry {
}
