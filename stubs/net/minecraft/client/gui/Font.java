// Stand-in for Minecraft's Font, which is not served here: no glyph metrics (widths are 0, no wrapping).
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /**
     * Width is always 0 and split never wraps here, unlike Minecraft.
     */
    public int width(String text) {
        return 0;
    }

    public int width(Component text) {
        return 0;
    }

    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        return List.of(text.getVisualOrderText());
    }
}
