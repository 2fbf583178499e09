// Stand-in for Minecraft's NarrationElementOutput, which is not served here: only the type.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
