/*
 * A small integer stepper widget that holds no number of its own: it reads the current value
 * through the supplier and hands the proposed new value to the consumer, which decides what to
 * keep. A click goes down or up depending on which half was hit, scrolling follows the wheel's
 * sign, and shift makes each step ten. The label is rebuilt from the key on every render.
 */
package de.pelderix.groovy.client.synth;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A bump button: click the left half to go down, the right half to go up, or
 * scroll — shift for tens. Its label {@link #key} must hold one {@code %d}.
 */
final class Spinner extends AbstractWidget {
  private final String key;
  private final IntSupplier value;
  private final IntConsumer change;

  Spinner(int x, int y, int width, int height, String key, IntSupplier value, IntConsumer change) {
    super(x, y, width, height, Component.empty());
    this.key = key;
    this.value = value;
    this.change = change;
  }

  private int step() {
    return Screen.hasShiftDown() ? 10 : 1;
  }

  @Override
  public void onClick(double mouseX, double mouseY) {
    // With the spinner at x=0 and width 100, a click at x=30 lies left of 50, so a value of 7
    // becomes 6 without shift; nothing here clamps the result.
    change.accept(value.getAsInt() + (mouseX < getX() + width / 2.0 ? -step() : step()));
  }

  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
    // An inactive or hidden widget, or a purely horizontal scroll, returns false so the event can
    // go elsewhere.
    if (!active || !visible || scrollY == 0) return false;
    change.accept(value.getAsInt() + (scrollY > 0 ? step() : -step()));
    return true;
  }

  @Override
  public Component getMessage() {
    return Component.translatable(key, value.getAsInt());
  }

  @Override
  protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    int x = getX();
    int y = getY();
    int r = x + width;
    int b = y + height;

    g.fill(x, y, r, b, 0xFF30303C);
    // The shaded half uses the same midpoint as onClick, so it shows which way a click will step.
    if (isHovered()) {
      int mid = x + width / 2;
      if (mouseX < mid) {
        g.fill(x, y, mid, b, 0xFF4A4A5E);
      } else {
        g.fill(mid, y, r, b, 0xFF4A4A5E);
      }
    }
    g.renderOutline(x, y, width, height, isHoveredOrFocused() ? 0xFFE0E0E0 : 0xFF6A6A7A);

    Font font = Minecraft.getInstance().font;
    // Centers the text vertically for a line height of 8 pixels.
    int textY = y + (height - 8) / 2;
    Component text = getMessage();
    g.drawString(font, text, x + (width - font.width(text)) / 2, textY, active ? 0xFFFFFFFF : 0xFF808080, false);
  }

  @Override
  protected void updateWidgetNarration(NarrationElementOutput output) {
    defaultButtonNarrationText(output);
  }
}
