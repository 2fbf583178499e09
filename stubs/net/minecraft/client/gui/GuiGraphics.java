// Stand-in for Minecraft's GuiGraphics, which is not served here: the members this mod calls (no drawing).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() {
        return pose;
    }

    /**
     * Drawing calls do nothing here.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {}

    public void renderOutline(int x, int y, int width, int height, int color) {}

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {}

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {}

    public void blitSprite(ResourceLocation sprite, int textureWidth, int textureHeight, int u, int v,
                           int x, int y, int width, int height) {}

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {}

    /**
     * Returns x itself, while Minecraft returns the x after the drawn text.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return x;
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return x;
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return x;
    }
}
