// Stand-in for Minecraft's PlainTextContents, which is not served here: a literal component's text.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record PlainTextContents(String text) implements ComponentContents {
}
