/*
 * Edits the settings of one broadcast station block and sends them to the server. `init` copies
 * the block entity's settings into local fields and builds a name box, four tune buttons and three
 * toggles. Each change calls `send`, which posts all settings in one `StationSettingsPayload`.
 * Name edits are delayed: the box's responder arms `nameDelay`, `containerTick` counts it down and
 * sends, and `removed` flushes a pending edit. Each frame, the lamp and range meter read the block
 * state and block entity directly, while the text uses the local copies.
 */
package de.pelderix.groovy.client.screen;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.broadcast.BroadcastSettings;
import de.pelderix.groovy.logic.reception.Frequency;
import de.pelderix.groovy.logic.screen.ScreenMath;
import de.pelderix.groovy.net.StationSettingsPayload;
import de.pelderix.groovy.station.RedstoneMode;
import de.pelderix.groovy.station.StationBlock;
import de.pelderix.groovy.station.StationBlockEntity;
import de.pelderix.groovy.station.StationMenu;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Broadcast station panel: name, frequency, power, hopper and redstone toggles, the on-air lamp
 * and the range meter.
 */
public class StationScreen extends AbstractContainerScreen<StationMenu> {
    private static final ResourceLocation BACKGROUND =
            Groovy.id("textures/gui/container/broadcast_station.png");
    private static final ResourceLocation LAMP =
            Groovy.id("station/on_air_lamp");
    private static final ResourceLocation LAMP_LIT =
            Groovy.id("station/on_air_lamp_lit");
    private static final ResourceLocation METER =
            Groovy.id("station/level_meter");
    private static final ResourceLocation METER_LIT =
            Groovy.id("station/level_meter_lit");
    private static final int LAMP_X = 160, LAMP_Y = 4;
    private static final int METER_X = 150, METER_Y = 95, METER_W = 10;
    /** Text colors (ARGB). */
    private static final int LABEL = 0xFF404040, AMBER = 0xFFFAB646;

    /**
     * Defaults used when no station block entity is found at the menu's position.
     */
    private int frequency = Frequency.DEFAULT;
    private String name = "";
    private RedstoneMode mode = RedstoneMode.IGNORE;
    private boolean enabled = true, automation;
    /**
     * Display only; it is never sent back, and an empty value hides the owner line.
     */
    private String owner = "";

    private EditBox nameBox;
    private Button power, hoppers, redstone;
    /** Ticks until a pending name edit is sent; -1 when nothing is pending. */
    private int nameDelay = -1;

    public StationScreen(StationMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 210;
        // The owner line shares this row with the inventory title.
        this.inventoryLabelY = 117;
        this.titleLabelY = 6;
    }

    @Override
    protected void init() {
        super.init();
        if (this.minecraft != null && this.minecraft.level != null
                && this.minecraft.level.getBlockEntity(this.menu.pos()) instanceof StationBlockEntity s) {
            this.frequency = s.frequency();
            this.name = s.name();
            this.mode = s.mode();
            this.enabled = s.enabled();
            this.automation = s.automation();
            this.owner = s.ownerName();
        }
        int x = this.leftPos, y = this.topPos;

        // Station name; may be left empty.
        this.nameBox = new EditBox(this.font, x + 8, y + 18, 160, 14,
                Component.translatable("screen.groovy.station.name"));
        this.nameBox.setMaxLength(StationBlockEntity.MAX_NAME);
        // The responder is attached only after `setValue`, so filling in the stored name does not
        // schedule a send.
        this.nameBox.setValue(this.name);
        this.nameBox.setHint(Component.translatable("screen.groovy.station.name"));
        // Fires on every edit. Each keystroke resets the countdown to 10, so the name goes out
        // only after ten ticks without typing.
        this.nameBox.setResponder(text -> {
            this.name = text;
            this.nameDelay = 10; // send once typing pauses for 10 ticks
        });
        this.addRenderableWidget(this.nameBox);

        // Tune row — the frequency under the name.
        this.addRenderableWidget(Button.builder(Component.literal("-1.0"), b -> tune(-10))
                .bounds(x + 8, y + 36, 26, 16).build());
        this.addRenderableWidget(Button.builder(Component.literal("-0.1"), b -> tune(-1))
                .bounds(x + 36, y + 36, 26, 16).build());
        this.addRenderableWidget(Button.builder(Component.literal("+0.1"), b -> tune(1))
                .bounds(x + 114, y + 36, 26, 16).build());
        this.addRenderableWidget(Button.builder(Component.literal("+1.0"), b -> tune(10))
                .bounds(x + 142, y + 36, 26, 16).build());

        // The three toggles — power, hoppers, redstone mode.
        this.power = this.addRenderableWidget(Button.builder(Component.empty(), b -> {
            this.enabled = !this.enabled;
            send();
        }).bounds(x + 8, y + 56, 79, 16).build());

        this.hoppers = this.addRenderableWidget(Button.builder(Component.empty(), b -> {
            this.automation = !this.automation;
            send();
        }).bounds(x + 89, y + 56, 79, 16)
                .tooltip(Tooltip.create(Component.translatable("screen.groovy.station.hoppers.tooltip")))
                .build());
        this.redstone = this.addRenderableWidget(Button.builder(Component.empty(), b -> {
            // `next()` cycles through the redstone modes; the mode is sent by ordinal.
            this.mode = this.mode.next();
            send();
        }).bounds(x + 8, y + 74, 160, 16).build());

        refreshLabels();
    }

    private void tune(int delta) {
        this.frequency = Frequency.step(this.frequency, delta);
        send();
    }

    /** Sends all panel settings to the server. */
    private void send() {
        this.nameDelay = -1; // anything sent out already carries the latest name
        // Because the name rides along with every other setting, a tune or toggle click also
        // delivers a pending name edit immediately. The mode is sent as `ordinal()`, so the
        // payload depends on the declaration order of `RedstoneMode`'s constants.
        PacketDistributor.sendToServer(new StationSettingsPayload(
                this.menu.pos(), this.frequency, this.name,
                this.mode.ordinal(), this.enabled, this.automation));
        refreshLabels();
    }

    private void refreshLabels() {
        // All three buttons are assigned together in `init`, so a non-null `power` means `hoppers`
        // and `redstone` exist too.
        if (this.power == null) {
            return; // buttons not built yet
        }
        this.power.setMessage(Component.translatable(this.enabled
                ? "screen.groovy.station.on_air" : "screen.groovy.station.off_air"));
        this.hoppers.setMessage(Component.translatable(this.automation
                ? "screen.groovy.station.hoppers.open" : "screen.groovy.station.hoppers.closed"));
        this.redstone.setMessage(Component.translatable(this.mode.langKey()));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The decrement runs only while a send is pending. For example, at 1 it reaches 0 and
        // sends, and `send` resets the value to -1, so the countdown stops.
        if (this.nameDelay > 0 && --this.nameDelay == 0) {
            send();
        }
    }

    @Override
    public void removed() {
        // Flushes an edit whose countdown had not yet run out.
        if (this.nameDelay > 0) {
            send(); // leaving the screen must not drop the last edit
        }
        super.removed();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Esc always closes; a focused name box keeps every other key.
        if (keyCode == 256) {
            this.onClose();
            return true;
        }
        // Without this, letters typed into the name box, such as the inventory key, would reach
        // `super.keyPressed` and could close the screen.
        if (this.nameBox.isFocused()
                && (this.nameBox.keyPressed(keyCode, scanCode, modifiers) || this.nameBox.canConsumeInput())) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        this.renderTooltip(g, mouseX, mouseY);
    }

    private boolean onAir() {
        // A block without the `LIT` property yields an empty optional, which counts as off air.
        return this.minecraft != null && this.minecraft.level != null
                && this.minecraft.level.getBlockState(this.menu.pos())
                .getOptionalValue(StationBlock.LIT).orElse(false);
    }

    private @Nullable BlockEntity station() {
        return this.minecraft != null && this.minecraft.level != null
                ? this.minecraft.level.getBlockEntity(this.menu.pos())
                : null;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos, y = this.topPos;
        g.blit(BACKGROUND, x, y, 0, 0, this.imageWidth, this.imageHeight);

        // Read once per frame so the lamp and the meter agree.
        boolean live = onAir();
        g.blitSprite(live ? LAMP_LIT : LAMP, x + LAMP_X, y + LAMP_Y, 8, 8);

        // Level meter: current range against the maximum range.
        g.blitSprite(METER, x + METER_X, y + METER_Y, METER_W, ScreenMath.METER_HEIGHT);
        // Without a station block entity the segment count is 0, and the meter is sized from the
        // range for zero segments.
        int segments = this.station() instanceof StationBlockEntity s ? s.segments() : 0;
        // The meter compares the current range with the range at the maximum segment count; zero
        // rows means no lit overlay is drawn.
        int rows = ScreenMath.meterRows(live,
                BroadcastSettings.range(segments), BroadcastSettings.range(BroadcastSettings.maxSegments()));
        if (rows > 0) {
            int top = ScreenMath.meterTop(rows);
            // Draws only the lit sprite's region from `top` down to `METER_HEIGHT`, at the same
            // offset, so the fill rises from the bottom as `rows` grows.
            g.blitSprite(METER_LIT, METER_W, ScreenMath.METER_HEIGHT, 0, top,
                    x + METER_X, y + METER_Y + top, METER_W, ScreenMath.METER_HEIGHT - top);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, LABEL, false);

        g.drawCenteredString(this.font,
                Component.translatable("screen.groovy.station.frequency",
                        Frequency.format(this.frequency)),
                this.imageWidth / 2, 40, AMBER);

        // Label beside the tape slots.
        Component tapes = Component.translatable("screen.groovy.station.tapes");
        // Right-aligns the label to x = 31 but never starts left of 4. A 20-pixel label starts at
        // 11; a 40-pixel label would give -9, so it starts at 4.
        g.drawString(this.font, tapes, Math.max(4, 31 - this.font.width(tapes)), 100, LABEL, false);

        if (!this.owner.isEmpty()) {
            Component line = Component.translatable("screen.groovy.station.owner", this.owner);
            // Right-aligned so it ends 8 pixels from the panel's right edge (x = 168).
            g.drawString(this.font, line, this.imageWidth - 8 - this.font.width(line),
                    this.inventoryLabelY, LABEL, false);
        }
        g.drawString(this.font, this.playerInventoryTitle,
                this.inventoryLabelX, this.inventoryLabelY, LABEL, false);
    }
}
