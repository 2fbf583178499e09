// Stand-in for Minecraft's ComponentContents, which is not served here: what a component holds, as text.
package net.minecraft.network.chat;

public interface ComponentContents {
    String text();
}
