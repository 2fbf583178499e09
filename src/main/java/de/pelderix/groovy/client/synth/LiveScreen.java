package de.pelderix.groovy.client.synth;

import com.mojang.blaze3d.platform.InputConstants;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.client.live.LiveClient;
import de.pelderix.groovy.live.LiveStatus;
import de.pelderix.groovy.live.LiveText;
import de.pelderix.groovy.logic.editor.EditorSession;
import de.pelderix.groovy.logic.editor.EditorText;
import de.pelderix.groovy.logic.editor.InstrumentChoices;
import de.pelderix.groovy.logic.editor.SongDraft;
import de.pelderix.groovy.logic.live.LiveInstruments;
import de.pelderix.groovy.logic.live.LiveKeys;
import de.pelderix.groovy.logic.reception.Frequency;
import de.pelderix.groovy.logic.song.Track;
import de.pelderix.groovy.net.LiveStatusPayload;
import de.pelderix.groovy.synth.SynthesizerMenu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * The live performer's face: play the keys, the air hears. No networking
 * here — going live is the client's business ({@link LiveClient}), and this
 * screen only renders its outcome and forwards notes and switches.
 */
public class LiveScreen extends Screen {
  // == design tokens ==
  private static final ResourceLocation PANEL = Groovy.id("editor/panel");
  private static final ResourceLocation INSET = Groovy.id("editor/inset");
  private static final ResourceLocation LAMP = Groovy.id("station/on_air_lamp");
  private static final ResourceLocation LAMP_LIT = Groovy.id("station/on_air_lamp_lit");
  /** The "live/" scope: key sprites that only this screen draws. */
  private static final ResourceLocation WHITE = Groovy.id("live/white_key");
  private static final ResourceLocation WHITE_DOWN = Groovy.id("live/white_key_down");
  private static final ResourceLocation BLACK = Groovy.id("live/black_key");
  private static final ResourceLocation BLACK_DOWN = Groovy.id("live/black_key_down");

  private static final int BACKDROP = 0xD00A0F22;
  private static final int FOAM_2 = 0xFF2A2C31;
  private static final int ALU_3 = 0xFF9DA3AA;
  private static final int ALU_4 = 0xFFBEC2C3;
  private static final int ALU_5 = 0xFFDCDDD6;
  private static final int LED_4 = 0xFF72D251;
  private static final int AMBER_4 = 0xFFFAB646;
  private static final int RED_4 = 0xFFEE5E40;

  static final int W = 196;
  static final int H = 180;
  static final int WHITE_W = 14;
  static final int WHITE_H = 36;
  static final int BLACK_W = 9;
  static final int BLACK_H = 22;

  private static final int ROW_X = 14;
  private static final int UPPER_Y = 50;
  private static final int LOWER_Y = 92;
  /** Semitone within the octave {@code C, C#, D, D#, E, F, F#, G, G#, A, A#, B} → white index, or {@code -1} for black. */
  private static final int[] WHITE_INDEX = {0, -1, 1, -1, 2, 3, -1, 4, -1, 5, -1, 6};

  // == state ==
  private final SynthesizerScreen parent;
  private final SynthesizerMenu menu;
  private final EditorSession session;
  /** Which key plays which pitch this time: "GLFW key released" has to release exactly "the pitch it held". */
  private final Map<Integer, Held> held = new HashMap<>();
  private int track;
  /** Octave shift of the keyboard, counted in octaves relative to the default octave. */
  private int shift;

  private int left;
  private int top;
  private Button trackButton;
  private Button liveButton;

  private record Held(int pitch, int instrument) {}

  LiveScreen(SynthesizerScreen parent, SynthesizerMenu menu, EditorSession session) {
    super(Component.translatable(LiveText.TITLE));
    this.parent = parent;
    this.menu = menu;
    this.session = session;
    track = session.track();
  }

  @Override
  public boolean isPauseScreen() {
    return false;
  }

  /** Closing returns to the editor, not to the world. */
  @Override
  public void onClose() {
    // Switching screens calls removed on this one, so going back to the editor also releases notes
    // and stops the broadcast.
    minecraft.setScreen(parent);
  }

  /** Every way out ends here, so held notes are released and the broadcast stops. */
  @Override
  public void removed() {
    releaseAll();
    LiveClient.stop(menu.pos());
  }

  @Override
  protected void init() {
    left = (width - W) / 2;
    top = (height - H) / 2;

    trackButton = addRenderableWidget(Button.builder(trackLabel(), __ -> nextTrack())
        .bounds(left + 8, top + 30, 120, 16)
        .tooltip(Tooltip.create(Component.translatable(LiveText.TRACK_TIP)))
        .build());
    liveButton = addRenderableWidget(Button.builder(
        Component.translatable(LiveText.GO_LIVE), __ -> toggle())
        .bounds(left + 8, top + H - 24, 80, 16)
        .build());
    addRenderableWidget(Button.builder(Component.translatable(LiveText.DONE), __ -> onClose())
        .bounds(left + W - 8 - 60, top + H - 24, 60, 16)
        .build());
    updateButtons();
  }

  @Override
  public void tick() {
    updateButtons();
    // The synthesizer menu this keyboard belongs to is no longer open — close.
    if (minecraft.player != null && minecraft.player.containerMenu != menu) {
      // Closing to no screen leaves the editor too, because its menu is gone as well.
      minecraft.setScreen(null);
    }
  }

  /** The live button reads "stop" while live or while asking to go live. */
  private void updateButtons() {
    // Guards against calls made before init has created the buttons.
    if (liveButton == null) return;
    boolean on = LiveClient.live() || LiveClient.asking();
    liveButton.setMessage(Component.translatable(on ? LiveText.STOP : LiveText.GO_LIVE));
    trackButton.setMessage(trackLabel());
  }

  private void toggle() {
    if (LiveClient.live() || LiveClient.asking()) {
      // Notes are released while still live, so their note-offs go out before the stop.
      releaseAll();
      LiveClient.stop(menu.pos());
    } else {
      LiveClient.goLive(menu.pos());
    }
    updateButtons();
  }

  // == keys ==

  /** The session's song draft the keyboard plays from. */
  private SongDraft draft() {
    return session.draft();
  }

  private Track currentTrack() {
    int n = draft().trackCount();
    // The result is kept in track. With 5 tracks and track 4, removing two tracks makes it 1. With
    // no tracks it becomes 0.
    track = Math.floorMod(track, Math.max(1, n)); // the editor may add or remove tracks
    return draft().track(track);
  }

  private int instrument() {
    Track t = currentTrack();
    return LiveInstruments.indexOf(t.kind(), t.instrument());
  }

  private boolean drums() {
    return LiveInstruments.drums(instrument());
  }

  private void nextTrack() {
    track = Math.floorMod(track + 1, Math.max(1, draft().trackCount()));
    trackButton.setMessage(trackLabel());
  }

  /** The track label names the track's instrument. */
  private Component trackLabel() {
    String id = LiveInstruments.id(instrument());
    String key = InstrumentChoices.langKey(id);
    Component name = key != null ? Component.translatable(key) : Component.literal(id);
    return Component.translatable(LiveText.TRACK, track + 1, name);
  }

  @Override
  public boolean keyPressed(int key, int scanCode, int modifiers) {
    if (LiveKeys.isNoteKey(key)) {
      // Key repeat sends presses — they must not play again.
      if (held.containsKey(key)) return true;
      int instrument = instrument();
      int pitch = LiveKeys.pitch(key, shift, LiveInstruments.drums(instrument));
      // The key maps to no pitch here. It is still consumed so it triggers nothing else.
      if (pitch < 0) return true;
      // The pitch and instrument are stored at press time, so a release sends the same note even
      // after the octave shift or the track changed.
      held.put(key, new Held(pitch, instrument));
      // Holding shift plays louder: 100 instead of 80.
      int velocity = hasShiftDown() ? 100 : 80;
      LiveClient.play(true, pitch, instrument, velocity);
      return true;
    }
    if (key == InputConstants.KEY_UP || key == InputConstants.KEY_DOWN) {
      shift = LiveKeys.shift(shift, key);
      return true;
    }
    return super.keyPressed(key, scanCode, modifiers);
  }

  @Override
  public boolean keyReleased(int key, int scanCode, int modifiers) {
    Held h = held.remove(key);
    if (h != null) {
      // Releases always send velocity 80, whatever the press used.
      LiveClient.play(false, h.pitch(), h.instrument(), 80);
      return true;
    }
    // A note key that started no note is still consumed here.
    return LiveKeys.isNoteKey(key) || super.keyReleased(key, scanCode, modifiers);
  }

  private void releaseAll() {
    // The note-offs are sent from a copy of the held values, and the map is cleared only after all
    // of them are sent.
    for (Held h : List.copyOf(held.values())) {
      LiveClient.play(false, h.pitch(), h.instrument(), 80);
    }
    held.clear();
  }

  // == painting ==

  @Override
  public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    renderTransparentBackground(g);
    g.fill(0, 0, width, height, BACKDROP);
    g.blitSprite(PANEL, left, top, W, H);
    // Piano wells: both key rows as inset panels.
    g.blitSprite(INSET, left + ROW_X - 2, top + UPPER_Y - 2, whites(true) * WHITE_W + 4, WHITE_H + 4);
    g.blitSprite(INSET, left + ROW_X - 2, top + LOWER_Y - 2, whites(false) * WHITE_W + 4, WHITE_H + 4);
  }

  @Override
  public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    super.render(g, mouseX, mouseY, partialTick);

    g.drawString(font, title, left + 8, top + 8, ALU_5, false);
    g.blitSprite(LiveClient.live() ? LAMP_LIT : LAMP, left + W - 16, top + 8, 8, 8);
    drawStatus(g);
    drawOctave(g, mouseX, mouseY);
    drawRow(g, true, top + UPPER_Y);
    drawRow(g, false, top + LOWER_Y);

    // Up to two hint lines below the lower row.
    var hint = font.split(Component.translatable(LiveText.HINT), W - 16);
    int y = top + LOWER_Y + WHITE_H + 6;
    // Hint lines beyond the second are dropped rather than drawn over the bottom buttons.
    for (var line : hint.subList(0, Math.min(2, hint.size()))) {
      g.drawString(font, line, left + 8, y, ALU_3, false);
      y += 10;
    }
  }

  /** One status line: connecting, on air, an error, or practice. */
  private void drawStatus(GuiGraphics g) {
    LiveStatusPayload s = LiveClient.status();
    Component line;
    int color;
    if (LiveClient.asking()) {
      line = Component.translatable(LiveText.CONNECTING);
      color = ALU_4;
    } else if (s != null && s.status() == LiveStatus.LIVE) {
      // Without a station name, only the frequency is shown.
      String station = s.name().isEmpty()
          ? Frequency.format(s.frequency())
          : Frequency.format(s.frequency()) + " " + s.name();
      line = Component.translatable(LiveText.ON_AIR, station);
      color = LED_4;
    } else if (s != null && s.status().langKey() != null && s.status() != LiveStatus.ENDED) {
      // A failure — the status's own key already says it.
      line = Component.translatable(s.status().langKey(), s.number());
      color = RED_4;
    } else {
      // Ready — and an ended broadcast too: back to playing.
      line = Component.translatable(LiveText.PRACTICE);
      color = ALU_4;
    }
    // Only the first wrapped line is shown.
    java.util.List<net.minecraft.util.FormattedCharSequence> lines = font.split(line, W - 32);
    if (!lines.isEmpty()) {
      g.drawString(font, lines.getFirst(), left + 8, top + 19, color, false);
    }
  }

  private void drawOctave(GuiGraphics g, int mouseX, int mouseY) {
    Component text;
    if (drums()) {
      // The drum map has no octaves to speak of.
      text = Component.translatable(LiveText.DRUMS);
    } else {
      // Shift 0 spans semitones 48 to 79, and shift 1 spans 60 to 91. That is 32 semitones either
      // way, matching the two rows.
      int low = 48 + 12 * shift;
      text = Component.translatable(LiveText.OCTAVE,
          EditorText.noteName(low), EditorText.noteName(low + 31));
    }
    int x = left + 136;
    int y = top + 34;
    g.drawString(font, text, x, y, AMBER_4, false);
    // Tooltip while hovering the octave text.
    if (mouseX >= x && mouseX < left + W - 6 && mouseY >= y - 2 && mouseY < y + 10) {
      setTooltipForNextRenderPass(Component.translatable(LiveText.OCTAVE_TIP));
    }
  }

  private void drawRow(GuiGraphics g, boolean upper, int y) {
    int[] keys = LiveKeys.row(upper);
    int x0 = left + ROW_X;
    // Whites first, blacks above in a second pass — so the short keys lie on the long ones.
    for (int s = 0; s < keys.length; s++) {
      int white = whiteIndex(s);
      if (white < 0) continue;
      int x = x0 + white * WHITE_W;
      g.blitSprite(held.containsKey(keys[s]) ? WHITE_DOWN : WHITE, x, y, WHITE_W, WHITE_H);
      Component name = keyName(keys[s]);
      g.drawString(font, name, x + (WHITE_W - font.width(name)) / 2 + 1,
          y + WHITE_H - 13, FOAM_2, false);
    }
    for (int s = 0; s < keys.length; s++) {
      if (whiteIndex(s) >= 0) continue;
      // A black key sits on the border to the following white key.
      int x = x0 + whiteIndex(s + 1) * WHITE_W - BLACK_W / 2 - 1;
      g.blitSprite(held.containsKey(keys[s]) ? BLACK_DOWN : BLACK, x, y, BLACK_W, BLACK_H);
      Component name = keyName(keys[s]);
      g.drawString(font, name, x + (BLACK_W - font.width(name)) / 2 + 1,
          y + BLACK_H - 12, ALU_4, false);
    }
  }

  /** A row's width in white keys. */
  static int whites(boolean upper) {
    // For a row of 12 semitones, the last one (11) sits on white slot 6, so the row is 7 whites
    // wide.
    return whiteIndex(LiveKeys.row(upper).length - 1) + 1;
  }

  /** The white slot a semitone sits on, or {@code -1} where the keyboard has a black key. */
  static int whiteIndex(int semitone) {
    int w = WHITE_INDEX[semitone % 12];
    // Semitone 14 is 14 % 12 = 2, giving slot 1 in the second octave: 1 * 7 + 1 = 8.
    return w < 0 ? -1 : semitone / 12 * 7 + w;
  }

  private static Component keyName(int key) {
    return InputConstants.Type.KEYSYM.getOrCreate(key).getDisplayName();
  }
}
