/*
 * Shows one radio's tuning and power state and sends every change to the server. The state comes
 * from the pocket radio item in the menu's hand or from the radio block entity at the menu's
 * position. `init` copies that state into the local `frequency` and `on` fields. The tune and
 * power buttons change those copies, then `send` posts a payload for whichever radio the menu is
 * bound to. Rendering reads only the local copies plus the client's current reception from
 * `ClientBroadcasts`.
 */
package de.pelderix.groovy.client.screen;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.client.broadcast.ClientBroadcasts;
import de.pelderix.groovy.logic.reception.Frequency;
import de.pelderix.groovy.logic.screen.ScreenMath;
import de.pelderix.groovy.net.TunePocketRadioPayload;
import de.pelderix.groovy.net.TuneRadioPayload;
import de.pelderix.groovy.radio.PocketRadioItem;
import de.pelderix.groovy.radio.PocketRadioState;
import de.pelderix.groovy.radio.RadioBlockEntity;
import de.pelderix.groovy.radio.RadioMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Radio panel for both the pocket radio and the radio block. Display wiring only: tuning steps
 * come from {@code Frequency}, reception from {@code ClientBroadcasts}, the needle position from
 * {@code ScreenMath}.
 */
public class RadioScreen extends AbstractContainerScreen<RadioMenu> {
    private static final ResourceLocation BACKGROUND =
            Groovy.id("textures/gui/container/radio.png");
    private static final ResourceLocation NEEDLE =
            Groovy.id("radio/dial_needle");
    /** Needle row and status text position on the sheet. */
    private static final int NEEDLE_Y = 38, STATUS_X = 62, STATUS_Y = 58;
    /** Text colors (ARGB). */
    private static final int LABEL = 0xFF404040, AMBER = 0xFFFAB646, DIM = 0xFF75664E;

    /**
     * Local copies seeded once in `init`. If no player, level or matching block entity is found,
     * they keep these defaults, and the first button press sends the defaults.
     */
    private int frequency = Frequency.DEFAULT;
    private boolean on = true;
    private Button power;

    public RadioScreen(RadioMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 78;
    }

    @Override
    protected void init() {
        super.init();
        if (this.menu.isPocket()) {
            if (this.minecraft != null && this.minecraft.player != null) {
                // Reads the radio's saved state from the stack in the hand the menu was opened
                // with.
                PocketRadioState s = PocketRadioItem.state(this.minecraft.player.getItemInHand(this.menu.hand()));
                this.frequency = s.frequency();
                this.on = s.on();
            }
        } else if (this.minecraft != null && this.minecraft.level != null
                && this.minecraft.level.getBlockEntity(this.menu.pos()) instanceof RadioBlockEntity r) {
            this.frequency = r.frequency();
            this.on = r.on();
        }

        // `leftPos` and `topPos` are set by `super.init()`, so the widgets must be built after
        // that call.
        int x = this.leftPos, y = this.topPos;
        // Tune buttons: steps of 1.0 and 0.1.
        this.addRenderableWidget(Button.builder(Component.literal("-1.0"), b -> tune(-10))
                .bounds(x + 8, y + 20, 26, 16).build());
        this.addRenderableWidget(Button.builder(Component.literal("-0.1"), b -> tune(-1))
                .bounds(x + 36, y + 20, 26, 16).build());
        this.addRenderableWidget(Button.builder(Component.literal("+0.1"), b -> tune(1))
                .bounds(x + 114, y + 20, 26, 16).build());
        this.addRenderableWidget(Button.builder(Component.literal("+1.0"), b -> tune(10))
                .bounds(x + 142, y + 20, 26, 16).build());

        // The button starts with an empty label, which `refreshLabels()` at the end of `init`
        // fills in.
        this.power = this.addRenderableWidget(Button.builder(Component.empty(), b -> {
            this.on = !this.on;
            send();
        }).bounds(x + 8, y + 54, 50, 16).build());

        refreshLabels();
    }

    private void tune(int delta) {
        // `Frequency.step` alone decides the next value. Whatever it returns is shown and sent
        // unchanged.
        this.frequency = Frequency.step(this.frequency, delta);
        send();
    }

    /**
     * Frequency and power always travel together, so one toggle also resends the current
     * frequency. The local state is shown at once, without waiting for any answer from the server.
     */
    private void send() {
        if (this.menu.isPocket()) {
            PacketDistributor.sendToServer(
                    new TunePocketRadioPayload(this.menu.hand(), this.frequency, this.on));
        } else {
            PacketDistributor.sendToServer(
                    new TuneRadioPayload(this.menu.pos(), this.frequency, this.on));
        }
        refreshLabels();
    }

    private void refreshLabels() {
        // `power` is still null until its builder call in `init` returns.
        if (this.power != null) {
            this.power.setMessage(Component.translatable(
                    this.on ? "screen.groovy.radio.on" : "screen.groovy.radio.off"));
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        this.renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos, y = this.topPos;
        g.blit(BACKGROUND, x, y, 0, 0, this.imageWidth, this.imageHeight);
        // The needle's horizontal offset comes from the local frequency, so it moves as soon as a
        // button is pressed.
        g.blitSprite(NEEDLE, x + ScreenMath.needleX(this.frequency), y + NEEDLE_Y, 3, 14);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, LABEL, false);

        g.drawCenteredString(this.font,
                Component.translatable("screen.groovy.station.frequency",
                        Frequency.format(this.frequency)),
                this.imageWidth / 2, 24, this.on ? AMBER : DIM);

        // Status row: off, the received station (or its frequency when unnamed), or no signal.
        Component status = !this.on ? Component.translatable("screen.groovy.radio.off")
                : (this.menu.isPocket() ? ClientBroadcasts.pocket() : ClientBroadcasts.at(this.menu.pos()))
                .filter(p -> p.frequency() == this.frequency && !p.hearsStatic())
                .map(p -> p.station().isEmpty()
                        ? Component.literal(Frequency.format(p.frequency()))
                        : Component.literal(p.station()))
                .orElse(Component.translatable("screen.groovy.radio.no_signal"));
        // Up to two lines.
        List<FormattedCharSequence> lines = this.font.split(status, this.imageWidth - STATUS_X - 8);
        // The received broadcast only counts if its frequency equals the local one. Right after
        // tuning, the status therefore shows no signal until `ClientBroadcasts` reports the new
        // frequency. The wrap width is 176 - 62 - 8 = 106 pixels, and any lines past the second
        // are dropped.
        int shown = Math.min(2, lines.size());
        // Two lines are drawn at y 55 and 64, nine pixels apart; a single line sits at 58.
        int y = shown > 1 ? STATUS_Y - 3 : STATUS_Y; // two lines start a little higher
        for (int i = 0; i < shown; i++) {
            g.drawString(this.font, lines.get(i), STATUS_X, y + i * 9,
                    this.on ? LABEL : DIM, false);
        }
    }
}
