/*
 * The container screen for the synthesizer menu draws a fixed background texture and adds two
 * buttons that swap this screen for the song editor or the live screen. It also writes a wrapped
 * description of the menu's tape into the label layer. Both buttons look up EditorSessions with
 * the same key, the level's dimension plus the menu's block position, and pass this screen as the
 * parent of the new screen.
 */
package de.pelderix.groovy.client.synth;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.client.live.LiveClient;
import de.pelderix.groovy.live.LiveText;
import de.pelderix.groovy.song.SongRegistry;
import de.pelderix.groovy.song.TapeContents;
import de.pelderix.groovy.synth.SynthText;
import de.pelderix.groovy.synth.SynthesizerMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Screen for the synthesizer block: the tape slot, editor and live buttons, and a description of the tape. */
public class SynthesizerScreen extends AbstractContainerScreen<SynthesizerMenu> {
    private static final ResourceLocation BACKGROUND =
            Groovy.id("textures/gui/container/synthesizer.png");

    /**
     * Left offset and wrap width of the text column; the editor button uses both, so the button
     * lines up under the tape description.
     */
    private static final int TEXT_X = 50;
    private static final int TEXT_W = 118;

    public SynthesizerScreen(SynthesizerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
        // 166 - 94 gives 72, the y offset of the inventory label within the background.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    protected void init() {
        super.init();
        // Editor button sits in the text area, below the tape description.
        this.addRenderableWidget(Button.builder(
                        Component.translatable(SynthText.OPEN_EDITOR), button -> openEditor())
                .bounds(this.leftPos + TEXT_X, this.topPos + 48, TEXT_W, 20)
                .build());
        // Small live button at the left edge.
        this.addRenderableWidget(Button.builder(
                        Component.translatable(LiveText.BUTTON), button -> openLive())
                .bounds(this.leftPos + 8, this.topPos + 56, 38, 14)
                .tooltip(Tooltip.create(Component.translatable(LiveText.BUTTON_TIP)))
                .build());
    }

    private void openLive() {
        // Without a client level there is no dimension to key the editor session, so the click
        // does nothing.
        if (this.minecraft == null || this.minecraft.level == null) return;
        this.minecraft.setScreen(new LiveScreen(this, this.menu,
                EditorSessions.get(this.minecraft.level.dimension(), this.menu.pos())));
        // Called after the live screen is set, with the same block position that keyed the
        // session.
        LiveClient.goLive(this.menu.pos());
    }

    private void openEditor() {
        if (this.minecraft == null || this.minecraft.level == null) return;
        this.minecraft.setScreen(new SongEditorScreen(this, this.menu,
                EditorSessions.get(this.minecraft.level.dimension(), this.menu.pos())));
    }

    /**
     * Resolution order: an empty stack gives the "none" text, a stack without tape contents gives
     * the "blank" text, and anything else gives a song line. The song line uses the literal title,
     * or the untitled text when the title is empty, and picks the author-less key when the author
     * is empty. For example, title "" and author "Ann" yields TAPE_SONG with UNTITLED and "Ann".
     */
    static Component tapeLine(ItemStack tape) {
        TapeContents contents = tape.get(SongRegistry.TAPE_CONTENTS.get());
        if (tape.isEmpty()) return Component.translatable(SynthText.TAPE_NONE);
        if (contents == null) return Component.translatable(SynthText.TAPE_BLANK);
        Component title = contents.title().isEmpty()
                ? Component.translatable(SynthText.UNTITLED)
                : Component.literal(contents.title());
        return contents.author().isEmpty()
                ? Component.translatable(SynthText.TAPE_SONG_NO_AUTHOR, title)
                : Component.translatable(SynthText.TAPE_SONG, title, contents.author());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after super.render so hover tooltips appear above the slots and buttons.
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(BACKGROUND, this.leftPos, this.topPos, 0, 0, this.imageWidth, this.imageHeight);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderLabels(graphics, mouseX, mouseY);
        // Label drawing is already offset by leftPos/topPos, so the bare TEXT_X matches the
        // button's leftPos + TEXT_X.
        List<FormattedCharSequence> lines = this.font.split(tapeLine(this.menu.tape()), TEXT_W);
        int y = 18;
        // At most three lines are drawn, at y 18, 28 and 38, which keeps them above the editor
        // button starting at y 48; longer text is cut off.
        for (FormattedCharSequence line : lines.subList(0, Math.min(3, lines.size()))) {
            // Opaque dark grey, without a shadow.
            graphics.drawString(this.font, line, TEXT_X, y, 0xFF404040, false);
            y += 10;
        }
    }
}
