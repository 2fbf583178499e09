package de.pelderix.groovy.client.synth;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.client.audio.BroadcastAudio;
import de.pelderix.groovy.client.audio.BroadcastKey;
import de.pelderix.groovy.client.audio.ClientInstruments;
import de.pelderix.groovy.client.song.ClientSongs;
import de.pelderix.groovy.logic.editor.Clip;
import de.pelderix.groovy.logic.editor.EditResult;
import de.pelderix.groovy.logic.editor.EditorLayout;
import de.pelderix.groovy.logic.editor.EditorSession;
import de.pelderix.groovy.logic.editor.EditorText;
import de.pelderix.groovy.logic.editor.GridGeometry;
import de.pelderix.groovy.logic.editor.ImportReport;
import de.pelderix.groovy.logic.editor.InstrumentChoices;
import de.pelderix.groovy.logic.editor.SongDraft;
import de.pelderix.groovy.logic.importer.ImportResult;
import de.pelderix.groovy.logic.importer.IssueCode;
import de.pelderix.groovy.logic.importer.Severity;
import de.pelderix.groovy.logic.importer.SongImporter;
import de.pelderix.groovy.logic.importer.SourceFormat;
import de.pelderix.groovy.logic.screen.ScreenMath;
import de.pelderix.groovy.logic.song.BundledDemoSongs;
import de.pelderix.groovy.logic.song.Note;
import de.pelderix.groovy.logic.song.ShareCode;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongBinary;
import de.pelderix.groovy.logic.song.SongId;
import de.pelderix.groovy.logic.song.SongLimits;
import de.pelderix.groovy.logic.song.SongText;
import de.pelderix.groovy.logic.song.SongValidator;
import de.pelderix.groovy.logic.song.Timeline;
import de.pelderix.groovy.logic.song.Track;
import de.pelderix.groovy.logic.song.TrackKind;
import de.pelderix.groovy.net.SaveSongPayload;
import de.pelderix.groovy.net.SongSavedPayload;
import de.pelderix.groovy.song.SongRegistry;
import de.pelderix.groovy.song.TapeContents;
import de.pelderix.groovy.synth.SynthText;
import de.pelderix.groovy.synth.SynthesizerBlockEntity;
import de.pelderix.groovy.synth.SynthesizerMenu;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The editor itself: a step grid for the selected track and bar, the track
 * stack with its bar strip, and the top row for song-level settings and
 * actions.
 *
 * <p>No edit lives here. Every change goes through {@link EditorSession}'s
 * {@link SongDraft}; a refused edit shows up as a line in the status row.
 */
public class SongEditorScreen extends Screen {
    /** How long a message from the bottom line stays up before the status line returns. */
    private static final long MESSAGE_MILLIS = 5000L;

    /**
     * How long a save may go without the server's answer before the button
     * opens again: a dropped packet must not leave the editor frozen.
     */
    private static final long SAVE_TIMEOUT_MILLIS = 10_000L;

    private static final ResourceLocation PANEL = Groovy.id("editor/panel");
    private static final ResourceLocation INSET = Groovy.id("editor/inset");

    /** Darkens everything behind the editor. */
    private static final int BACKDROP = 0xD00A0F22;

    // The palette: foam for deep surfaces, the aluminium ladder for text and
    // fixtures, night for the selected lane, LEDs, amber and red for states.
    private static final int FOAM_0 = 0xFF141519, FOAM_1 = 0xFF1E2024, FOAM_2 = 0xFF2A2C31;
    private static final int FOAM_3 = 0xFF373A3F, FOAM_4 = 0xFF474A4F;
    private static final int ALU_1 = 0xFF575E69, ALU_2 = 0xFF7A818B, ALU_3 = 0xFF9DA3AA;
    private static final int ALU_4 = 0xFFBEC2C3, ALU_5 = 0xFFDCDDD6;
    private static final int NIGHT_3 = 0xFF2A3E76;
    private static final int BEIGE_4 = 0xFFD8CCAA, BEIGE_5 = 0xFFECE4C8;
    private static final int LED_1 = 0xFF17451A, LED_3 = 0xFF3EA032, LED_4 = 0xFF72D251;
    private static final int AMBER_4 = 0xFFFAB646;
    private static final int RED_4 = 0xFFEE5E40;

    /** One colour per track row: amber, red, green, blue, beige and grey. */
    private static final int[] TRACK_COLORS = {
            0xFFFAB646, /* amber */ 0xFFEE5E40, /* red */ 0xFF72D251, /* green */
            0xFF5C7AB4, /* blue */ BEIGE_5, ALU_3
    };

    private static final int DONE = LED_4, WARNING = AMBER_4, ERROR = RED_4, BUSY = ALU_4;

    private final SynthesizerScreen parent;
    private final SynthesizerMenu menu;
    private final EditorSession session;
    /**
     * Held in a field because each evaluation of a method reference may yield a new object, so
     * removing a fresh one could miss the listener that was added.
     */
    private final Consumer<SongSavedPayload> saveListener = this::onSaved;

    // Layout and widgets, rebuilt together so resizing the window cannot
    // leave a widget pointing at a gone rectangle.
    private EditorLayout layout;
    private EditBox titleBox;
    private boolean syncingTitle;

    private Button undoButton, redoButton;
    private Button saveButton, loadButton;
    private Button previewButton;
    /** What the preview button currently shows, so syncing can tell a change. */
    private boolean previewShowsStop;
    private Button removeTrackButton, upButton, downButton;
    private Button previousPatternButton, nextPatternButton, copyPatternButton, kindButton, instrumentButton;
    private Button useImportButton, cancelImportButton;

    /** The line in the bottom row; empty means the status line shows instead. */
    private Component message = Component.empty();
    private int messageColor = 0xFFFFFFFF;
    private long messageAt;

    // Saving: the id and song the current request is waiting for, and when it
    // went out. Answers carry the position, so one for another synthesizer
    // cannot confirm this one.
    private boolean saving;
    private long savingSince;
    private SongId pendingId;
    private Song pendingSong;
    /** The tooltip the save button carries right now; see {@link #refresh()}. */
    private String saveTip = "";

    // Import: the report on screen and the song "Use" would install.
    private boolean importing;
    private ImportReport report;
    private Song importSong;

    // The gesture in progress on the grid.
    private Drag drag;
    private int gestures;

    /** What a drag does with each cell it crosses. */
    private enum DragMode { RESIZE, CHORD, DRAW }

    /**
     * The gesture in progress: where it started and what the first press
     * decided, plus the length the pointer has reached.
     */
    private record Drag(DragMode mode, int track, int bar, int anchor, int pitch, int noteStart, String key, boolean moved, int length) {
        Drag movedTo(int length) {
            return new Drag(mode, track, bar, anchor, pitch, noteStart, key, true, length);
        }
    }

    /** The button most recently added by {@link #button}, for the caller to keep. */
    private Button last;

    public SongEditorScreen(SynthesizerScreen parent, SynthesizerMenu menu, EditorSession session) {
        super(Component.translatable("container.groovy.synthesizer"));
        this.parent = parent;
        this.menu = menu;
        this.session = session;
    }

    private SongDraft draft() {
        return session.draft();
    }

    @Override
    public void added() {
        ClientSongs.addSaveListener(saveListener);
    }

    @Override
    public void removed() {
        ClientSongs.removeSaveListener(saveListener);
        // Nothing plays after we leave the tab; a half-taken gesture is closed.
        BroadcastAudio.get().stop(BroadcastKey.PREVIEW);
        // Closing the screen ends any gesture still open, so a later edit cannot join it.
        draft().endGesture();
        drag = null;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Escape with a report open hands back to the editor, not to the parent.
        if (report != null) {
            closeImport();
        } else {
            minecraft.setScreen(parent);
        }
    }

    @Override
    protected void init() {
        layout = EditorLayout.of(width, height);
        EditorLayout.Rect h = layout.header();

        // The top row: title, the song-level spinners and the meter in the
        // right-hand corner. The spinners take their width from the longest
        // text each one can show.
        int tempoW = spinnerWidth(SynthText.TEMPO, SongLimits.MAX_TEMPO);
        int beatsW = spinnerWidth(SynthText.BEATS, SongLimits.MAX_BEATS_PER_BAR);
        int swingW = spinnerWidth(SynthText.SWING, SongLimits.MAX_SWING);
        int barsW = spinnerWidth(SynthText.BARS, SongLimits.MAX_BARS);
        int spinners = tempoW + beatsW + swingW + barsW + 16;
        int meter = font.width(Component.translatable(SynthText.SIZE, "24.0", "24")) + 8;
        // The title keeps at least 60 px even when the spinners and meter crowd it.
        int titleW = Math.max(60, h.w() - spinners - meter);
        titleBox = new EditBox(font, h.x(), h.y(), titleW, h.h(), Component.translatable(SynthText.TITLE_HINT));
        titleBox.setMaxLength(SongLimits.MAX_TITLE_CODE_POINTS);
        titleBox.setHint(Component.translatable(SynthText.TITLE_HINT));
        titleBox.setValue(draft().song().title());
        titleBox.setResponder(text -> {
            // setValue from code also calls the responder, so this flag keeps a title sync from
            // becoming an edit.
            if (!syncingTitle) {
                result(draft().setTitle(text));
            }
        });
        addRenderableWidget(titleBox);

        int x = titleBox.getRight() + 4;
        x = spinner(x, h.y(), tempoW, h.h(), SynthText.TEMPO, SynthText.TEMPO_TIP,
                () -> draft().song().tempo(), v -> result(draft().setTempo(v, "tempo")));
        x = spinner(x, h.y(), beatsW, h.h(), SynthText.BEATS, SynthText.BEATS_TIP,
                () -> draft().song().beatsPerBar(), v -> result(draft().setBeatsPerBar(v, "beats")));
        x = spinner(x, h.y(), swingW, h.h(), SynthText.SWING, SynthText.SWING_TIP,
                () -> draft().song().swing(), v -> result(draft().setSwing(v, "swing")));
        spinner(x, h.y(), barsW, h.h(), SynthText.BARS, SynthText.BARS_TIP,
                () -> draft().song().bars(), v -> result(draft().setBars(v, "bars")));

        // The control row, left to right: track add/remove/move, track kind,
        // instrument and volume, then the bar's pattern number (previous/next,
        // new, copy), velocity of the new notes.
        EditorLayout.Rect c = layout.controls();
        int y = c.y();
        int bh = c.h();
        x = c.x();
        x = button(x, y, 14, bh, Component.literal("+"), SynthText.TRACK_ADD_TIP, b ->
                result(draft().addTrack(hasShiftDown() ? TrackKind.DRUM : TrackKind.PITCH),
                        () -> session.selectTrack(draft().trackCount() - 1)));
        x = button(x, y, 14, bh, Component.literal("-"), SynthText.TRACK_REMOVE_TIP, b ->
                result(draft().removeTrack(session.track())));
        removeTrackButton = last;
        x = button(x, y, 14, bh, Component.literal("▲"), SynthText.TRACK_UP_TIP, b -> moveTrack(-1));
        upButton = last;
        x = button(x, y, 14, bh, Component.literal("▼"), SynthText.TRACK_DOWN_TIP, b -> moveTrack(1));
        downButton = last;
        x = button(x, y, 40, bh, Component.empty(), SynthText.KIND_TIP, b ->
                result(draft().setKind(session.track(),
                        session.kind() == TrackKind.DRUM ? TrackKind.PITCH : TrackKind.DRUM)));
        kindButton = last;
        x = button(x, y, 52, bh, Component.empty(), SynthText.INSTRUMENT_TIP, b -> {
            Track t = draft().track(session.track());
            // Shift steps backwards through the instruments allowed for the track's kind.
            result(draft().setInstrument(session.track(), InstrumentChoices.next(
                    t.instrument(), hasShiftDown() ? -1 : 1, InstrumentChoices.forKind(t.kind(), ClientInstruments.table()))));
        });
        instrumentButton = last;
        x = spinner(x, y, spinnerWidth(SynthText.VOLUME, SongLimits.MAX_VOLUME), bh, SynthText.VOLUME, SynthText.VOLUME_TIP,
                () -> draft().track(session.track()).volume(),
                v -> result(draft().setVolume(session.track(), v, "volume:" + session.track())));
        x += 6;
        x = button(x, y, 14, bh, Component.literal("◀"), SynthText.PATTERN_PREVIOUS_TIP, b -> stepPattern(-1));
        previousPatternButton = last;
        x = button(x, y, 14, bh, Component.literal("▶"), SynthText.PATTERN_NEXT_TIP, b -> stepPattern(1));
        nextPatternButton = last;
        x = button(x, y, 30, bh, Component.translatable(SynthText.PATTERN_NEW), SynthText.PATTERN_NEW_TIP,
                b -> result(draft().newPattern(session.track(), session.bar())));
        x = button(x, y, 32, bh, Component.translatable(SynthText.PATTERN_COPY), SynthText.PATTERN_COPY_TIP,
                b -> result(draft().duplicatePattern(session.track(), session.bar())));
        copyPatternButton = last;
        spinner(x, y, spinnerWidth(SynthText.VELOCITY, SongLimits.MAX_VELOCITY), bh, SynthText.VELOCITY, SynthText.VELOCITY_TIP,
                session::velocity, session::setVelocity);

        // The bottom row: preview, undo/redo, clipboard, tape and demo
        // actions, save, and Done at the right end.
        EditorLayout.Rect r = layout.buttons();
        x = r.x();
        x = textButton(x, r, SynthText.PREVIEW, SynthText.PREVIEW_TIP, b -> togglePreview());
        previewButton = last;
        // The preview button is rebuilt with the Preview label on every init, so the flag starts
        // false to match.
        previewShowsStop = false;
        x = textButton(x + 4, r, SynthText.UNDO, SynthText.UNDO_TIP, b -> undo());
        undoButton = last;
        x = textButton(x, r, SynthText.REDO, SynthText.REDO_TIP, b -> redo());
        redoButton = last;
        x = textButton(x + 4, r, SynthText.PASTE, SynthText.PASTE_TIP, b -> paste());
        x = textButton(x, r, SynthText.COPY_CODE, SynthText.COPY_CODE_TIP, b -> copyCode());
        x = textButton(x + 4, r, SynthText.LOAD_TAPE, SynthText.LOAD_TAPE_TIP, b -> loadTape());
        loadButton = last;
        x = textButton(x, r, SynthText.DEMO, SynthText.DEMO_TIP, b -> loadDemo());
        x = textButton(x, r, SynthText.SAVE, SynthText.SAVE_TIP, b -> save());
        saveButton = last;
        // Right-aligned. Closing goes through onClose(), which hands an open
        // import report back to the editor instead of leaving.
        textButton(Math.max(x + 4, r.right() - font.width(Component.translatable(SynthText.DONE)) - 10), r,
                SynthText.DONE, null, b -> onClose());

        useImportButton = Button.builder(Component.translatable(SynthText.IMPORT_USE), b -> useImport())
                .size(100, 16).build();
        cancelImportButton = Button.builder(Component.translatable(SynthText.IMPORT_CANCEL),
                b -> closeImport()).size(70, 16).build();

        // The tape loads before the first refresh, so the buttons already show the loading state.
        autoLoad();
        refresh();
    }

    /** Adds a button at (x, y) and returns the x to continue right of it. */
    private int button(int x, int y, int w, int h, Component text, String tip, Button.OnPress press) {
        Button.Builder b = Button.builder(text, press).bounds(x, y, w, h);
        if (tip != null) {
            b.tooltip(Tooltip.create(Component.translatable(tip)));
        }
        last = addRenderableWidget(b.build());
        // Buttons leave a 2 px gap; spinners leave 4 px.
        return x + w + 2;
    }

    /** A button sized to its label plus padding. */
    private int textButton(int x, EditorLayout.Rect row, String key, String tip, Button.OnPress press) {
        Component text = Component.translatable(key);
        return button(x, row.y(), font.width(text) + 10, row.h(), text, tip, press);
    }

    /** The width a spinner with this label needs for its widest possible value. */
    private int spinnerWidth(String key, int widest) {
        return font.width(Component.translatable(key, widest)) + 8;
    }

    /** Adds a spinner and returns the x to continue right of it. */
    private int spinner(int x, int y, int w, int h, String key, String tip, IntSupplier value, IntConsumer change) {
        Spinner s = new Spinner(x, y, w, h, key, value, change);
        s.setTooltip(Tooltip.create(Component.translatable(tip)));
        addRenderableWidget(s);
        return x + w + 4;
    }

    // === Tape ===

    /** Loads what the inserted tape holds, once per tape. */
    private void autoLoad() {
        TapeContents contents = menu.tape().get(SongRegistry.TAPE_CONTENTS.get());
        // Auto-loading never replaces edits: it waits while a load runs and stops once the draft
        // is no longer pristine.
        if (contents == null || session.isLoading() || !draft().isPristine()) {
            return;
        }
        // A tape whose song is already loaded, or was just saved from here, is not fetched again.
        if (contents.id().hex().equals(session.loadedTapeId())) {
            return;
        }
        loadTape();
    }

    @Override
    public void tick() {
        long now = Util.getMillis();
        if (session.loadTimedOut(now)) {
            say(Component.translatable(SynthText.BLANK_HERE), ERROR);
        }
        // Without this, a lost answer would keep Save disabled for good.
        if (saving && now - savingSince > SAVE_TIMEOUT_MILLIS) {
            saving = false;
            say(Component.translatable(SynthText.NO_ANSWER), ERROR);
        }
        refresh();
    }

    /** Pulls enablement and labels from the draft and session state. */
    private void refresh() {
        // Clamped first, so the track index read below is in range after removals.
        session.clamp();
        Track t = draft().track(session.track());

        undoButton.active = draft().canUndo();
        redoButton.active = draft().canRedo();
        removeTrackButton.active = draft().trackCount() > 1;
        upButton.active = session.track() > 0;
        downButton.active = session.track() < draft().trackCount() - 1;
        kindButton.setMessage(Component.translatable(SynthText.kindKey(t.kind())));
        instrumentButton.setMessage(instrumentName(t.instrument()));
        // With no patterns the cycle holds only silence, so both arrows are disabled.
        previousPatternButton.active = draft().patternCount(session.track()) > 0;
        nextPatternButton.active = draft().patternCount(session.track()) > 0;
        // Only a bar that holds a pattern can be copied.
        copyPatternButton.active = draft().patternNumber(session.track(), session.bar()) > 0;

        // Preview turns into Stop while a preview plays; once stopped, the
        // command's tooltip returns.
        boolean previewing = BroadcastAudio.get().previewSeconds() >= 0.0;
        // Label and tooltip are only rebuilt when the state flips, not on every tick.
        if (previewing != previewShowsStop) {
            previewShowsStop = previewing;
            previewButton.setMessage(Component.translatable(previewing ? SynthText.STOP : SynthText.PREVIEW));
            previewButton.setTooltip(previewing
                    ? null
                    : Tooltip.create(Component.translatable(SynthText.PREVIEW_TIP)));
        }
        // Stopping must work even while the draft is invalid.
        previewButton.active = previewing || draft().isValid();

        TapeContents contents = menu.tape().get(SongRegistry.TAPE_CONTENTS.get());
        loadButton.active = contents != null && !session.isLoading();
        // A disabled save button explains why in its tooltip.
        String tip = !SynthesizerBlockEntity.isTape(menu.tape()) ? SynthText.SAVE_NO_TAPE
                : !draft().isValid() ? "" : SynthText.SAVE_TIP;
        // Save stays closed while a save or an import is in flight.
        saveButton.active = !saving && !importing && tip.equals(SynthText.SAVE_TIP);
        // The tooltip is only rebuilt when the reason changes, not on every tick.
        if (!tip.equals(saveTip)) {
            saveTip = tip;
            saveButton.setTooltip(tip.isEmpty()
                    ? Tooltip.create(Component.literal(firstProblem()))
                    : Tooltip.create(Component.translatable(tip)));
        }
    }

    /** Known instruments translate; others use their added lang key, falling back to the id. */
    private static Component instrumentName(String id) {
        String key = InstrumentChoices.langKey(id);
        return key != null
                ? Component.translatable(key)
                : Component.translatableWithFallback(InstrumentChoices.addedLangKey(id), id);
    }

    /** The first reason the draft is invalid, or empty if there is none. */
    private String firstProblem() {
        List<String> problems = draft().problems();
        return problems.isEmpty() ? "" : problems.getFirst();
    }

    /** Shows a refusal and clamps the selection against the draft's new shape. */
    private void result(EditResult r) {
        result(r, null);
    }

    /**
     * Shows a refusal; after a change, runs {@code onChange} so moves and
     * additions can take the selection with them.
     */
    private void result(EditResult r, Runnable onChange) {
        if (r.refused()) {
            say(Component.translatable(r.langKey()), WARNING);
        }
        if (r.changed() && onChange != null) {
            onChange.run();
        }
        session.clamp();
    }

    /** Moves the selected track up or down and follows it with the selection. */
    private void moveTrack(int delta) {
        int from = session.track();
        int to = from + delta;
        result(draft().moveTrack(from, to), () -> session.selectTrack(to));
    }

    /** Steps the selected bar's pattern through the track's patterns; 0 (silence) is part of the cycle. */
    private void stepPattern(int delta) {
        int count = draft().patternCount(session.track());
        // Patterns cycle through count + 1 slots, with 0 as silence. With 3 patterns, stepping
        // back from 0 gives floorMod(-1, 4) = 3, and stepping on from 3 gives 0.
        int next = Math.floorMod(draft().patternNumber(session.track(), session.bar()) + delta, count + 1);
        result(draft().setPattern(session.track(), session.bar(), next));
    }

    private void undo() {
        if (draft().undo()) {
            afterReplace();
        }
    }

    private void redo() {
        if (draft().redo()) {
            afterReplace();
        }
    }

    /** Re-reads what a replaced draft shows: selection, title, visible rows. */
    private void afterReplace() {
        session.clamp();
        // Raised around setValue so loading the draft's title does not write it back as a change.
        syncingTitle = true;
        titleBox.setValue(draft().song().title());
        syncingTitle = false;
        session.showNotes(layout.pitchRows());
    }

    private void say(Component text, int color) {
        message = text;
        messageColor = color;
        messageAt = Util.getMillis();
    }

    // === Preview ===

    /** Starts the preview from the selected bar or stops the one running. */
    private void togglePreview() {
        if (BroadcastAudio.get().previewSeconds() >= 0.0) {
            BroadcastAudio.get().stop(BroadcastKey.PREVIEW);
        } else {
            preview();
        }
    }

    /** Plays from the selected bar; replaces any previous preview. */
    private void preview() {
        if (!draft().isValid()) {
            say(Component.literal(firstProblem()), ERROR);
            return;
        }
        Song song = draft().toSong();
        // The preview starts at the first step of the selected bar. Bar 2 with 16 steps per bar
        // starts at 32 steps' worth of seconds.
        double from = (double) session.bar() * song.stepsPerBar() * Timeline.stepSeconds(song.tempo());
        BroadcastAudio.get().preview(song, from);
    }

    // === Save, share code, load ===

    /** The draft with the player's name, cleaned to 16 characters, as its author. */
    private Song songByMe() {
        Song s = draft().toSong();
        // With no player, the author is left empty. Names are cut to 16 characters.
        String me = minecraft.player == null
                ? ""
                : SongText.clean(minecraft.player.getGameProfile().getName(), SongLimits.MAX_AUTHOR_CODE_POINTS);
        // Only the author changes; every other field is taken from the draft.
        return new Song(s.title(), me, s.tempo(), s.beatsPerBar(), s.swing(), s.bars(), s.tracks());
    }

    private void save() {
        if (!SynthesizerBlockEntity.isTape(menu.tape())) {
            say(Component.translatable(SynthText.SAVE_NO_TAPE), ERROR);
            return;
        }
        ClientPacketListener connection = minecraft.getConnection();
        if (connection == null || !connection.hasChannel(SaveSongPayload.TYPE)) {
            say(Component.translatable(SynthText.NO_SERVER), ERROR);
            return;
        }
        Song song = songByMe();
        // Checked before the packet leaves so the editor can explain the problem.
        List<String> problems = SongValidator.problems(song);
        if (!problems.isEmpty()) {
            say(Component.literal(problems.getFirst()), ERROR);
            return;
        }
        byte[] bytes = SongBinary.encode(song);
        // The id is derived from the exact bytes sent, so the server's song id can be matched
        // against it.
        pendingId = SongId.of(bytes);
        pendingSong = song;
        saving = true;
        savingSince = Util.getMillis();
        say(Component.translatable(SynthText.SAVING), BUSY);
        PacketDistributor.sendToServer(new SaveSongPayload(menu.pos(), bytes));
    }

    /** The server's answer to a save at this synthesizer. */
    private void onSaved(SongSavedPayload payload) {
        // Runs on the client thread. Answers for another position, or any that arrive once saving
        // has ended, including after the timeout, are dropped.
        minecraft.execute(() -> {
            if (!payload.pos().equals(menu.pos()) || !saving) {
                return;
            }
            saving = false;
            say(Component.translatable(payload.message()), payload.ok() ? DONE : ERROR);
            // Only a successful answer naming the same id as the encoded song puts that song in
            // the cache.
            if (payload.ok() && pendingId != null && pendingId.hex().equals(payload.songId())) {
                ClientSongs.put(pendingId, pendingSong);
                // The saved song counts as loaded, so it is not fetched again.
                session.setLoadedTapeId(pendingId.hex());
            }
        });
    }

    /** The draft as a share code on the clipboard. */
    private void copyCode() {
        // A draft without an author takes the player's name.
        Song song = draft().song().author().isEmpty() ? songByMe() : draft().toSong();
        if (!SongValidator.isValid(song)) {
            say(Component.literal(SongValidator.problems(song).getFirst()), ERROR);
            return;
        }
        String code = ShareCode.encode(song);
        minecraft.keyboardHandler.setClipboard(code);
        say(Component.translatable(SynthText.COPIED, EditorText.number(code.length())), DONE);
    }

    /** Requests the song on the inserted tape; it replaces the draft once it arrives. */
    private void loadTape() {
        ItemStack tape = menu.tape();
        TapeContents contents = tape.get(SongRegistry.TAPE_CONTENTS.get());
        if (contents == null) {
            say(Component.translatable(SynthText.NOTHING_TO_LOAD), WARNING);
            return;
        }
        SongId id = contents.id();
        session.startLoading(id.hex(), Util.getMillis());
        say(Component.translatable(SynthText.LOADING), BUSY);
        ClientSongs.request(id, song -> {
            // The message and refresh follow only when the session accepts the arriving song for
            // this id.
            if (session.loaded(id.hex(), song)) {
                say(Component.translatable(SynthText.LOADED,
                        song.title().isEmpty() ? Component.translatable(SynthText.UNTITLED) : Component.literal(song.title())), DONE);
                // The widgets are only refreshed while this screen is showing.
                if (minecraft.screen == this) {
                    afterReplace();
                }
            }
        });
    }

    /** The bundled demo songs, one per click. */
    private void loadDemo() {
        List<Song> catalog = BundledDemoSongs.all();
        int i = session.nextDemo(catalog.size());
        // A negative index means no demo song is available.
        if (i < 0) {
            say(Component.translatable(SynthText.DEMO_MISSING), ERROR);
            return;
        }
        Song song = catalog.get(i);
        result(session.use(song));
        afterReplace();
        say(Component.translatable(SynthText.DEMO_LOADED, song.title(), i + 1, catalog.size()), DONE);
    }

    // === Bar clipboard ===

    /**
     * Pastes the OS clipboard: a Groovy clip lands in the selected track at
     * the selection start; anything else goes through {@link SongImporter}.
     */
    private void paste() {
        String text = minecraft.keyboardHandler.getClipboard();
        if (text == null || text.isBlank()) {
            say(Component.translatable(SynthText.CLIPBOARD_EMPTY), WARNING);
            return;
        }
        if (Clip.looksLikeClip(text)) {
            pasteBars(text);
        } else {
            runImport(() -> SongImporter.importText(text));
        }
    }

    /**
     * Copies the selected bars of the selected track to the OS clipboard as
     * a clip; refused when the clip is too big to encode.
     */
    private void copyBars() {
        int from = session.selectionStart();
        int to = session.selectionEnd();
        String text = Clip.of(draft().song(), session.track(), from, to).encode();
        if (text == null) {
            say(Component.translatable(SynthText.COPY_TOO_BIG), WARNING);
            return;
        }
        minecraft.keyboardHandler.setClipboard(text);
        // Track and bar numbers are shown counting from 1.
        int track = session.track() + 1;
        say(from == to
                ? Component.translatable(SynthText.COPIED_BAR, from + 1, track)
                : Component.translatable(SynthText.COPIED_BARS, from + 1, to + 1, track), DONE);
    }

    /** Pastes a clip into the selected track at the selection start. */
    private void pasteBars(String text) {
        Clip clip = Clip.decode(text);
        if (clip == null) {
            say(Component.translatable(SynthText.CLIP_DAMAGED), ERROR);
            return;
        }
        int at = session.selectionStart();
        int bars = draft().song().bars();
        EditResult r = draft().paste(session.track(), at, clip);
        result(r);
        if (!r.refused()) {
            // Bars running past the song's end are cut. The message then gives how many fitted out
            // of the clip's total.
            int fitting = clip.barsFitting(at, bars);
            say(fitting < clip.bars().size()
                    ? Component.translatable(SynthText.PASTED_CUT, fitting, clip.bars().size(), bars)
                    : Component.translatable(SynthText.PASTED, fitting, at + 1), DONE);
            session.showNotes(layout.pitchRows());
        }
    }

    // === Import ===

    /** A dropped file goes through the importer like the clipboard. */
    @Override
    public void onFilesDrop(List<Path> files) {
        // Only the first dropped file is read, and drops are ignored while a report is open.
        if (files.isEmpty() || report != null) {
            return;
        }
        Path file = files.getFirst();
        runImport(() -> readAndImport(file));
    }

    /** The largest dropped file that is read. */
    private static final int MAX_DROP_BYTES = 512 * 1024;

    /**
     * Reads and imports a dropped file: the size is checked before and
     * while reading, then the bytes are parsed. Null when the file cannot
     * be read.
     */
    static ImportResult readAndImport(Path file) {
        try {
            if (Files.size(file) > MAX_DROP_BYTES) {
                return ImportResult.failure(SourceFormat.UNKNOWN, IssueCode.INPUT_TOO_LARGE, null);
            }
            try (InputStream in = Files.newInputStream(file)) {
                // Reading one byte past the limit catches a file that grew after the size check. A
                // file of exactly 512 KiB still passes.
                byte[] bytes = in.readNBytes(MAX_DROP_BYTES + 1);
                if (bytes.length > MAX_DROP_BYTES) {
                    return ImportResult.failure(SourceFormat.UNKNOWN, IssueCode.INPUT_TOO_LARGE, null);
                }
                // getFileName is null for a root path, so the importer then gets an empty name.
                return SongImporter.importBytes(bytes, file.getFileName() == null ? "" : file.getFileName().toString());
            }
        } catch (IOException | SecurityException e) {
            Groovy.LOGGER.debug("Can't read dropped file {}", file, e);
            return null;
        }
    }

    /** Runs an import off the render thread; one at a time. */
    private void runImport(Supplier<ImportResult> job) {
        if (importing) {
            return;
        }
        importing = true;
        say(Component.translatable(SynthText.READING), BUSY);
        // The job runs on the background executor. The completion runs on the client executor,
        // where it clears the flag and touches the widgets.
        CompletableFuture.supplyAsync(job, Util.backgroundExecutor()).whenCompleteAsync((result, error) -> {
            importing = false;
            // A null result is how readAndImport reports a file it could not read.
            if (error != null || result == null) {
                say(Component.translatable(SynthText.UNREADABLE_FILE), ERROR);
                return;
            }
            message = Component.empty();
            report = ImportReport.of(result);
            importSong = result.song().orElse(null);
            // Use stays disabled unless the report is usable and the import produced a song.
            useImportButton.active = report.usable() && importSong != null;
        }, minecraft);
    }

    private void useImport() {
        if (importSong == null) {
            return;
        }
        result(session.use(importSong));
        closeImport();
        afterReplace();
        say(Component.translatable(SynthText.IMPORT_USED), DONE);
    }

    private void closeImport() {
        report = null;
        importSong = null;
    }

    // === Input ===

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (report != null) {
            // GLFW key codes: 256 is Escape. While a report is open, every other key is swallowed.
            if (key == 256) { // esc
                closeImport();
            }
            return true; // everything else waits behind the report
        }
        boolean typing = titleBox.isFocused();
        if (!typing && hasControlDown()) {
            // macOS Cmd, like every other modifier in the game
            if (key == 90) {
                if (hasShiftDown()) {
                    redo();
                } else {
                    undo();
                }
                return true;
            }
            if (key == 89) {
                redo();
                return true;
            }
            if (key == 86) {
                paste();
                return true;
            }
            if (key == 67) { // Ctrl/Cmd+C copies the selected bars
                copyBars();
                return true;
            }
        }
        // Space (GLFW 32) toggles the preview only while the title is not being typed in.
        if (!typing && key == 32) {
            togglePreview();
            return true;
        }
        // Enter leaves the title so the shortcuts above work again.
        if (typing && (key == 257 || key == 335)) { // enter / numpad enter
            // GLFW 257 and 335 are Enter and keypad Enter. Focus leaves the title and its typing
            // gesture ends.
            titleBox.setFocused(false);
            setFocused(null);
            draft().endGesture();
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    /** The grid for the current session over the current layout. */
    private GridGeometry grid() {
        int rows = session.rows(layout.pitchRows());
        return layout.gridFor(draft().stepsPerBar(), rows, session.kind() == TrackKind.DRUM ? 12 : 7);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (report != null) {
            // The report's buttons are never added as widgets, so clicks reach them only through
            // this forwarding, and they are drawn only by renderImport.
            if (useImportButton.mouseClicked(mx, my, button) || cancelImportButton.mouseClicked(mx, my, button)) {
                return true;
            }
            return true; // the report takes the click and nobody else
        }
        // Track list: select.
        if (layout.trackList().contains(mx, my)) {
            // Track rows are 10 px tall. A click below the last track is taken but selects
            // nothing.
            int row = (int) ((my - layout.trackList().y()) / EditorLayout.TRACK_ROW);
            if (row < draft().trackCount()) {
                selectTrack(row);
            }
            return true;
        }
        // Bar strip: select a single slot, or extend the selection with shift.
        if (layout.barStrip().contains(mx, my)) {
            int row = (int) ((my - layout.barStrip().y()) / EditorLayout.TRACK_ROW);
            // Strip cells are 14 px wide and start at the scrolled bar.
            int bar = session.barScroll() + (int) ((mx - layout.barStrip().x()) / EditorLayout.BAR_CELL);
            if (row < draft().trackCount() && bar < draft().song().bars()) {
                selectTrack(row);
                if (hasShiftDown()) {
                    session.extendSelection(bar, layout.visibleBars());
                } else {
                    session.selectBar(bar, layout.visibleBars());
                }
                session.showNotes(layout.pitchRows());
            }
            return true;
        }
        // The grid: one edit per click.
        GridGeometry g = grid();
        if (g.contains(mx, my)) {
            if (titleBox.isFocused()) {
                // Clicking the grid takes focus from the title.
                titleBox.setFocused(false);
                setFocused(null);
            }
            int step = g.column(mx);
            int pitch = session.pitchOfRow(g.row(my));
            if (button == 0) {
                press(step, pitch);
            } else if (button == 1) {
                // Right-click removes just the pitch under the pointer from the note on that step.
                result(draft().removePitch(session.track(), session.bar(), step, pitch, null));
            }
            return true;
        }
        // Anywhere else: the widgets get the click and the title yields focus.
        boolean handled = super.mouseClicked(mx, my, button);
        if (!titleBox.isMouseOver(mx, my) && titleBox.isFocused()) {
            titleBox.setFocused(false);
            draft().endGesture();
        }
        return handled;
    }

    private void selectTrack(int track) {
        session.selectTrack(track);
        session.showNotes(layout.pitchRows());
    }

    /** The first press of a grid gesture: decides what dragging does. */
    private void press(int step, int pitch) {
        int t = session.track();
        int b = session.bar();
        // Every press gets a fresh key, so all edits of one drag share a key that no earlier
        // gesture used.
        String key = "grid#" + ++gestures;
        Note at = draft().noteAt(t, b, step);
        TrackKind kind = session.kind();
        DragMode mode;
        int start;
        if (at != null && at.pitches().contains(pitch)) {
            mode = DragMode.RESIZE; // on the note: drag stretches it
            start = at.start();
        } else if (at != null) {
            mode = DragMode.CHORD; // another pitch on a note's step: drag adds this pitch to it
            start = at.start();
        } else {
            mode = DragMode.DRAW; // empty cell: drag draws a note across the columns
            start = step;
        }
        // The drag's starting length comes from the note under the pointer, while the toggle below
        // always uses the default length.
        int length = at != null ? at.length() : session.defaultLength(kind);
        EditResult r = draft().toggle(t, b, step, pitch, session.defaultLength(kind), session.velocity(), key);
        result(r);
        // A refused press leaves no drag, so the following drag events fall through to the
        // widgets.
        drag = r.refused() ? null : new Drag(mode, t, b, step, pitch, start, key, false, length);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (report != null) {
            return true;
        }
        if (drag == null || button != 0) {
            return super.mouseDragged(mx, my, button, dx, dy);
        }
        // After the selection moves to another track or bar, the drag keeps its own track and bar,
        // so it only edits again once that bar is shown.
        if (drag.track() != session.track() || drag.bar() != session.bar()) {
            return true; // the gesture pauses off its bar and resumes on it
        }
        int step = grid().clampedColumn(mx);
        // Until the pointer leaves the first cell, the press alone counts. Once moved is set,
        // returning to the anchor cell still edits.
        if (step == drag.anchor() && !drag.moved()) {
            return true; // wiggled the mouse inside the cell: not a gesture yet
        }
        // The length runs from the note's start to the pointer's column, inclusive, and never
        // drops below 1. From start 4 with the pointer on step 7 it is 4; dragging left of the
        // start gives 1.
        int length = Math.max(1, step - drag.noteStart() + 1);
        drag = drag.movedTo(length);
        EditResult result = switch (drag.mode()) {
            case RESIZE -> draft().setLength(drag.track(), drag.bar(), drag.noteStart(), length, drag.key());
            case CHORD -> draft().addPitch(drag.track(), drag.bar(), drag.anchor(), drag.pitch(), length, drag.key());
            case DRAW -> draft().drawNote(drag.track(), drag.bar(), drag.noteStart(), drag.pitch(), length, session.velocity(), drag.key());
        };
        result(result);
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (report != null) {
            return true;
        }
        if (drag != null && button == 0) {
            // A chord drag only adds a pitch, so its length is not kept as the new default.
            if (drag.moved() && drag.mode() != DragMode.CHORD) {
                session.rememberLength(session.kind(), drag.length());
            }
            drag = null;
            draft().endGesture();
            return true;
        }
        boolean handled = super.mouseReleased(mx, my, button);
        // While the title has focus, the gesture stays open so typing counts as one edit.
        if (!titleBox.isFocused()) {
            draft().endGesture(); // a title edit stays one gesture while typing
        }
        return handled;
    }

    /**
     * Over a note, the wheel with shift (or on a drum track) changes its
     * velocity by 10 per notch. Otherwise it scrolls a pitch grid by two
     * rows, with ctrl by an octave, and the bar strip by one bar, with shift
     * by eight.
     */
    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        if (report != null || scrollY == 0.0) {
            return true;
        }
        // Only the wheel's direction counts, so one event moves one notch however far it turned.
        int notch = scrollY > 0 ? 1 : -1;
        GridGeometry g = grid();
        if (g.contains(mx, my)) {
            int step = g.column(mx);
            Note at = draft().noteAt(session.track(), session.bar(), step);
            if (at != null && (hasShiftDown() || session.kind() == TrackKind.DRUM)) {
                // The key names the note, so successive notches on one note share a key.
                result(draft().setVelocity(session.track(), session.bar(), at.start(),
                        at.velocity() + 10 * notch,
                        "velocity:" + session.track() + ":" + session.bar() + ":" + at.start()));
            } else if (session.kind() == TrackKind.PITCH) {
                session.scrollPitch(notch * (hasControlDown() ? 12 : 2), layout.pitchRows());
            }
            return true;
        }
        if (layout.barStrip().contains(mx, my)) {
            // The sign is inverted, so wheel up moves to earlier bars.
            session.scrollBars(-notch * (hasShiftDown() ? 8 : 1), layout.visibleBars());
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    // === Rendering ===

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(g);
        g.fill(0, 0, width, height, BACKDROP);
        ScreenMath.Chrome c = ScreenMath.chrome(layout);
        for (EditorLayout.Rect r : List.of(c.header(), c.tracks(), c.controls(), c.buttons())) {
            g.blitSprite(PANEL, r.x(), r.y(), r.w(), r.h());
        }
        for (EditorLayout.Rect r : List.of(c.strip(), c.grid())) {
            g.blitSprite(INSET, r.x(), r.y(), r.w(), r.h());
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Nothing keeps hovering while the report speaks: Use and Cancel are
        // mouse only, and a tooltip behind the modal would read as clickable.
        boolean modal = report != null;
        // A modal report hides the pointer from everything behind it, so nothing there shows hover
        // or a tooltip.
        int mx = modal ? -1 : mouseX;
        int my = modal ? -1 : mouseY;
        super.render(g, mx, my, partialTick);
        long playing = EditorSession.stepAt(draft().toSong(), BroadcastAudio.get().previewSeconds());
        renderMeter(g);
        renderTracks(g, mx, my, playing);
        renderGrid(g, mx, my, playing);
        renderStatus(g, mx, my);
        if (modal) {
            // The report itself gets the real pointer, so its own buttons still hover.
            renderImport(g, mouseX, mouseY, partialTick);
        }
    }

    /** The tape's size meter in the corner, so the budget reads at a glance. */
    private void renderMeter(GuiGraphics g) {
        EditorLayout.Rect h = layout.header();
        long size = draft().encodedSize();
        // 24576 bytes is 24 KiB, the same 24 used when measuring the meter's width in init.
        boolean over = size > SongLimits.MAX_ENCODED_BYTES;
        Component text = Component.translatable(SynthText.SIZE,
                EditorText.kilobytes(size), EditorText.tapeKilobytes());
        int tx = h.right() - font.width(text);
        g.drawString(font, text, tx, h.y() + 1, over ? ERROR : ALU_5, false);
        int barW = font.width(text);
        // The fill is capped at the bar's width even when the song is over budget.
        int fill = (int) Math.round(Math.min(1.0, EditorText.tapeFill(size)) * barW);
        g.fill(tx, h.y() + 11, tx + barW, h.y() + 14, FOAM_1);
        // The bar turns amber above 20889.6 bytes, which is 85% of 24576, and red above the full
        // 24576.
        g.fill(tx, h.y() + 11, tx + fill, h.y() + 14,
                over ? ERROR : size > 20889.6 ? WARNING : LED_3);
    }

    private void renderTracks(GuiGraphics g, int mx, int my, long playing) {
        EditorLayout.Rect list = layout.trackList();
        EditorLayout.Rect strip = layout.barStrip();
        int visible = layout.visibleBars();
        // A negative step means nothing is playing, and no bar gets lit.
        int playingBar = playing < 0 ? -1 : (int) (playing / draft().stepsPerBar());
        // Six rows are always drawn, one per track colour. Rows past the track count stay empty.
        for (int i = 0; i < SongLimits.MAX_TRACKS; i++) {
            int y = list.y() + i * EditorLayout.TRACK_ROW;
            boolean exists = i < draft().trackCount();
            boolean selected = i == session.track();
            // Row background, night for the selected track; the colour band at
            // the row's left marks the track's colour.
            g.fill(list.x(), y, list.right(), y + EditorLayout.TRACK_ROW - 1,
                    selected ? NIGHT_3 : FOAM_1);
            if (exists) {
                Track t = draft().track(i);
                g.fill(list.x(), y, list.x() + 3, y + EditorLayout.TRACK_ROW - 1, TRACK_COLORS[i]);
                g.drawString(font, (i + 1) + " ", list.x() + 5, y + 1, ALU_3, false);
                g.drawString(font, instrumentName(t.instrument()), list.x() + 14, y + 1, selected ? BEIGE_5 : ALU_4, false);
                String vol = Integer.toString(t.volume());
                g.drawString(font, vol, list.right() - 3 - font.width(vol), y + 1, ALU_3, false);
                // The bar strip: the pattern number per bar, 0 as silence. The
                // playing bar is lit, a multi-bar selection is shaded, the
                // selected bar is outlined on the selected track and underlined
                // on the others.
                for (int c = 0; c < visible; c++) {
                    int bar = session.barScroll() + c;
                    if (bar >= draft().song().bars()) {
                        break;
                    }
                    int x = strip.x() + c * EditorLayout.BAR_CELL;
                    int n = t.sequence().get(bar);
                    boolean current = selected && bar == session.bar();
                    // The playing bar's light covers both the silent and the pattern colour.
                    int bg = bar == playingBar ? LED_1
                            : n == 0 ? FOAM_2
                            : darker(TRACK_COLORS[i]);
                    g.fill(x, y, x + EditorLayout.BAR_CELL - 1, y + EditorLayout.TRACK_ROW - 1, bg);
                    if (n > 0) {
                        // The number centred in the cell.
                        String s = Integer.toString(n);
                        // Centred in the 13 px visible width, since each 14 px cell keeps a 1 px
                        // gap.
                        g.drawString(font, s, x + (13 - font.width(s)) / 2, y + 1, BEIGE_5, false);
                    }
                    if (selected && session.selectionSize() > 1 && session.selected(bar)) {
                        g.fill(x, y, x + EditorLayout.BAR_CELL - 1, y + EditorLayout.TRACK_ROW - 1, 0x40FFFFFF);
                    }
                    if (current) {
                        g.renderOutline(x, y, 13, 9, 0xFFFFFFFF);
                    } else if (bar == session.bar()) {
                        g.fill(x, y + EditorLayout.TRACK_ROW - 2, x + EditorLayout.BAR_CELL - 1,
                                y + EditorLayout.TRACK_ROW - 1, 0x80FFFFFF);
                    }
                }
            }
        }
        // Hovering a strip cell tells which pattern it holds, or that it is silent.
        if (strip.contains(mx, my)) {
            int row = (my - strip.y()) / EditorLayout.TRACK_ROW;
            int bar = session.barScroll() + (mx - strip.x()) / EditorLayout.BAR_CELL;
            if (row < draft().trackCount() && bar < draft().song().bars()) {
                int n = draft().patternNumber(row, bar);
                setTooltipForNextRenderPass(n == 0
                        ? Component.translatable(SynthText.BAR_TIP_SILENT, bar + 1)
                        : Component.translatable(SynthText.BAR_TIP, bar + 1, n));
            }
        }
    }

    /** The track colour at half strength for the tape cells. */
    private static int darker(int argb) {
        // Each channel is halved and alpha is forced opaque. 0xFFFAB646 becomes 0xFF7D5B23.
        int r = ((argb >> 16) & 0xFF) / 2;
        int gr = ((argb >> 8) & 0xFF) / 2;
        int b = (argb & 0xFF) / 2;
        return 0xFF000000 | (r << 16) | (gr << 8) | b;
    }

    private void renderGrid(GuiGraphics g, int mx, int my, long playing) {
        GridGeometry grid = grid();
        EditorLayout.Rect labels = layout.labels();
        TrackKind kind = session.kind();
        int steps = draft().stepsPerBar();
        // Rows and labels.
        for (int row = 0; row < grid.rows(); row++) {
            int pitch = session.pitchOfRow(row);
            int y = grid.cellY(row);
            boolean black = kind == TrackKind.PITCH && EditorText.isBlackKey(pitch);
            int rowColor = kind == TrackKind.DRUM
                    ? (row % 2 == 0 ? FOAM_2 : FOAM_3)
                    : (black ? FOAM_2 : FOAM_3);
            g.fill(grid.x(), y, grid.x() + grid.width(), y + grid.rowHeight(), rowColor);
            if (kind == TrackKind.PITCH) {
                // White-key rows stop 1 px short, which leaves a line between neighbours;
                // black-key rows fill the full height.
                g.fill(labels.x(), y, labels.right(), y + grid.rowHeight() - (black ? 0 : 1),
                        black ? FOAM_0 : BEIGE_5);
                // Every row is labelled only when rows are at least 9 px tall. Otherwise only rows
                // where pitch % 12 == 0 are.
                if (pitch % 12 == 0 || grid.rowHeight() >= 9) {
                    g.drawString(font, EditorText.noteName(pitch), labels.x() + 2,
                            y + (grid.rowHeight() - 8) / 2, black ? BEIGE_4 : FOAM_1, false);
                }
            } else {
                g.fill(labels.x(), y, labels.right(), y + grid.rowHeight() - 1, FOAM_4);
                g.drawString(font, Component.translatable(EditorText.drumKey(pitch)), labels.x() + 2,
                        y + (grid.rowHeight() - 8) / 2, ALU_5, false);
            }
        }
        // Column lines: strongest every 16 steps, medium every 4, faint otherwise.
        for (int s = 0; s <= steps; s++) {
            int x = grid.cellX(s);
            // Counting up to steps inclusive also draws the closing line after the last step.
            int color = s % 16 == 0 ? ALU_2 : s % 4 == 0 ? ALU_1 : FOAM_4;
            g.fill(x, grid.y(), x + 1, grid.y() + grid.height(), color);
        }
        // Notes, more opaque the louder they are.
        int color = TRACK_COLORS[session.track() % TRACK_COLORS.length];
        for (Note n : draft().notes(session.track(), session.bar())) {
            int x0 = grid.cellX(n.start()) + 1;
            int x1 = grid.cellX(n.end());
            // Louder notes are more opaque. Velocity 0 gives alpha 0x60, 50 gives 0x60 + 80 =
            // 0xB0, and 100 gives 0xFF.
            int alpha = 0x60 + (int) Math.round(0x9F * n.velocity() / 100.0);
            int fill = (alpha << 24) | (color & 0xFFFFFF);
            for (int pitch : n.pitches()) {
                int row = session.rowOfPitch(pitch, layout.pitchRows());
                if (row >= 0 && row < grid.rows()) {
                    int y = grid.cellY(row);
                    g.fill(x0, y + 1, x1, y + grid.rowHeight() - 1, fill);
                    g.fill(x0, y + 1, x0 + 1, y + grid.rowHeight() - 1, 0xFFFFFFFF); // onset marker
                }
            }
        }
        // The playhead while the preview is in the shown bar.
        if (playing >= 0 && playing / steps == session.bar()) {
            int x = grid.cellX((int) (playing % steps));
            g.fill(x, grid.y(), x + 1, grid.y() + grid.height(), DONE);
        }
        // Hover cell: where the next click lands.
        if (grid.contains(mx, my)) {
            int step = grid.column(mx);
            int row = grid.row(my);
            g.renderOutline(grid.cellX(step), grid.cellY(row), grid.cellWidth() + 1, grid.rowHeight(), 0xC0FFFFFF);
        }
    }

    private void renderStatus(GuiGraphics g, int mx, int my) {
        EditorLayout.Rect s = layout.status();
        GridGeometry grid = grid();
        Component text;
        int color;
        // A message stays for five seconds. After that, or if it is empty, the rows below take
        // over.
        if (Util.getMillis() - messageAt < MESSAGE_MILLIS && !message.getString().isEmpty()) {
            text = message;
            color = messageColor;
        } else if (session.isLoading()) {
            text = Component.translatable(SynthText.LOADING);
            color = BUSY;
        } else if (grid.contains(mx, my)) {
            int step = grid.column(mx);
            int pitch = session.pitchOfRow(grid.row(my));
            Note at = draft().noteAt(session.track(), session.bar(), step);
            Component name = session.kind() == TrackKind.DRUM
                    ? Component.translatable(EditorText.drumKey(pitch))
                    : Component.literal(EditorText.noteName(pitch));
            if (at != null && at.pitches().contains(pitch)) {
                text = Component.translatable(SynthText.STATUS_NOTE,
                        name, at.start() + 1, at.length(), at.velocity());
            } else {
                text = Component.translatable(SynthText.STATUS_CELL, name, step + 1);
            }
            color = ALU_3;
        } else if (session.selectionSize() > 1) {
            text = Component.translatable(SynthText.STATUS_RANGE,
                    session.selectionStart() + 1, session.selectionEnd() + 1, session.track() + 1);
            color = ALU_3;
        } else {
            int n = draft().patternNumber(session.track(), session.bar());
            text = n == 0
                    ? Component.translatable(SynthText.STATUS_SILENT, session.bar() + 1, draft().song().bars())
                    : Component.translatable(SynthText.STATUS_BAR, session.bar() + 1, draft().song().bars(),
                            n, draft().patternCount(session.track()), draft().barsPlaying(session.track(), n));
            color = ALU_3;
        }
        // Status text that wraps shows only its first line.
        List<FormattedCharSequence> lines = font.split(text, s.w());
        if (!lines.isEmpty()) {
            g.drawString(font, lines.getFirst(), s.x(), s.y() + 1, color, false);
        }
    }

    /** The validation report on top of everything. */
    private void renderImport(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.pose().pushPose();
        // Pushed forward on z so the report draws over the widgets rendered earlier.
        g.pose().translate(0.0F, 0.0F, 400.0F);
        int w = Math.min(360, width - 40);
        List<FormattedCharSequence> lines = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        ImportReport.Summary sum = report.summary();
        List<Object> args = new ArrayList<>();
        args.add(Component.translatable(sum.sourceKey()));
        args.addAll(sum.numbers());
        for (FormattedCharSequence l : font.split(Component.translatable(sum.key(), args.toArray()), w - 16)) {
            lines.add(l);
            colors.add(BEIGE_5);
        }
        for (ImportReport.Line line : report.lines()) {
            int color = line.severity() == Severity.ERROR ? ERROR
                    : line.severity() == Severity.WARNING ? WARNING : ALU_3;
            for (FormattedCharSequence l : font.split(Component.translatable(line.key(), line.count(), line.detail()), w - 16)) {
                lines.add(l);
                colors.add(color);
            }
        }
        // Lines beyond what fits the screen height are not drawn, but at least one line always
        // shows.
        int maxLines = Math.max(1, (height - 80) / 10);
        int shown = Math.min(lines.size(), maxLines);
        // Height is a 32 px header, 10 px per line, 8 px padding, a 16 px button row and 8 px
        // padding. Five lines give 114.
        int h = 32 + shown * 10 + 8 + 16 + 8;
        int x = (width - w) / 2;
        int y = (height - h) / 2;
        g.blitSprite(PANEL, x - 2, y - 2, w + 4, h + 4);
        g.drawString(font, Component.translatable(SynthText.IMPORT_TITLE), x + 8, y + 8, ALU_5, false);
        int ty = y + 24;
        for (int i = 0; i < shown; i++) {
            g.drawString(font, lines.get(i), x + 8, ty, colors.get(i), false);
            ty += 10;
        }
        // Cancel sits 8 px from the right edge, and Use sits 4 px left of Cancel's 70 px width.
        useImportButton.setPosition(x + w - 8 - 70 - 4 - 100, y + h - 8 - 16);
        cancelImportButton.setPosition(x + w - 8 - 70, y + h - 8 - 16);
        useImportButton.render(g, mouseX, mouseY, partialTick);
        cancelImportButton.render(g, mouseX, mouseY, partialTick);
        g.pose().popPose();
    }
}
