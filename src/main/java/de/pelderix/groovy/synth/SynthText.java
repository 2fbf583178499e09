/*
 * Gathers every string the synthesizer editor shows, as a translation key paired with its English
 * text, in one map that keeps insertion order. Each public constant is made by key(), which
 * records the pair and returns only the key, so the fields hold keys and the English lives in the
 * map. The static block runs after all field initializers and adds keys built from other enums:
 * import source formats, refused edit results, drum slots, track kinds and instruments. After
 * class initialization the map is only read, through english() as pairs in declaration order or
 * through all() as a read-only view.
 */
package de.pelderix.groovy.synth;

import de.pelderix.groovy.logic.editor.EditResult;
import de.pelderix.groovy.logic.editor.EditorText;
import de.pelderix.groovy.logic.editor.ImportReport;
import de.pelderix.groovy.logic.editor.InstrumentChoices;
import de.pelderix.groovy.logic.importer.SourceFormat;
import de.pelderix.groovy.logic.song.DrumSlot;
import de.pelderix.groovy.logic.song.TrackKind;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * All of the editor's visible strings, in one place: translation keys and
 * their English fallbacks.
 *
 * <p>{@link #english} hands out every key with its English line, in the
 * order they were declared.
 */
public final class SynthText {

    private SynthText() {}

    /**
     * This field must stay above every constant. Static initializers run in text order, and key()
     * would hit a null map if this field came later.
     */
    private static final Map<String, String> ENGLISH = new LinkedHashMap<>();

    /** Registers a key with its English fallback and hands back the key, so
     *  a call site reads like the string it replaces. */
    private static String key(String key, String english) {
        // A key put twice keeps its first place in the order but takes the later English line.
        ENGLISH.put(key, english);
        // Returning the key, not the English, makes each field hold the string that is looked up
        // for translation.
        return key;
    }

    // ---------------------------------------------------------- the desk

    public static final String OPEN_EDITOR =
            key("groovy.synth.open_editor", "Open the editor");

    /** What the slot holds, shown next to it. */
    public static final String TAPE_NONE = key("groovy.synth.tape.none",
            "Put a blank tape here to record onto it.");
    public static final String TAPE_BLANK = key("groovy.synth.tape.blank",
            "A blank tape. Save in the editor to record onto it.");
    /**
     * The title comes first, the author second, so ("Night Drive", "Ana") reads: On the tape:
     * "Night Drive" by Ana.
     */
    public static final String TAPE_SONG = key("groovy.synth.tape.song",
            "On the tape: \"%1$s\" by %2$s");
    /**
     * Only the title is used, as the same first argument as in TAPE_SONG.
     */
    public static final String TAPE_SONG_NO_AUTHOR = key("groovy.synth.tape.song_no_author",
            "On the tape: \"%1$s\"");

    /** The song's name before anybody named it. */
    public static final String UNTITLED = key("groovy.synth.untitled", "Untitled");
    public static final String TITLE_HINT = key("groovy.synth.title.hint", "Title");

    // ------------------------------------------------------------ spinners

    public static final String TEMPO = key("groovy.synth.tempo", "Tempo %s");
    /**
     * The ranges in this tip and the ones below are words in the English line only. Nothing in
     * this class reads them from the code that limits the values.
     */
    public static final String TEMPO_TIP = key("groovy.synth.tempo.tip",
            "Beats per minute, 30 to 300. Click the left half for less, the right half for more, or use the wheel. Shift: 10 at a time.");
    public static final String BEATS = key("groovy.synth.beats", "Beats %s");
    public static final String BEATS_TIP = key("groovy.synth.beats.tip",
            "Beats to a bar, 1 to 16; a beat is 4 steps. A shorter bar cuts the notes past its end.");
    public static final String SWING = key("groovy.synth.swing", "Swing %s");
    public static final String SWING_TIP = key("groovy.synth.swing.tip",
            "How late every second step plays, 0 to 50 percent of a step. A little goes a long way at 3 a.m.");
    public static final String BARS = key("groovy.synth.bars", "Bars %s");
    public static final String BARS_TIP = key("groovy.synth.bars.tip", "How long the song is: 1 to 128 bars.");

    // ---------------------------------------------------------------- size

    /** Used of the allowance, and the allowance itself. */
    public static final String SIZE = key("groovy.synth.size", "%1$s KB of %2$s KB");
    public static final String SIZE_TIP = key("groovy.synth.size.tip",
            "How much of a tape the song takes. Every bar that plays its own pattern costs more than one that repeats.");

    // -------------------------------------------------------------- tracks

    public static final String TRACK_ADD_TIP = key("groovy.synth.track.add.tip",
            "Add a track (a song holds 6). Shift-click: a drum track.");
    public static final String TRACK_REMOVE_TIP = key("groovy.synth.track.remove.tip",
            "Remove this track");
    public static final String TRACK_UP_TIP = key("groovy.synth.track.up.tip",
            "Move this track up");
    public static final String TRACK_DOWN_TIP = key("groovy.synth.track.down.tip",
            "Move this track down");
    public static final String KIND_TIP = key("groovy.synth.kind.tip",
            "A pitch track or a drum track. Switching empties the track; Undo brings its notes back.");
    public static final String INSTRUMENT_TIP = key("groovy.synth.instrument.tip",
            "The track's instrument. Shift-click goes back.");
    /**
     * A single %s takes the volume, so 80 reads "Vol 80".
     */
    public static final String VOLUME = key("groovy.synth.volume", "Vol %s");
    public static final String VOLUME_TIP = key("groovy.synth.volume.tip",
            "The track's volume, 0 to 100.");
    /** How hard new notes play. */
    public static final String VELOCITY = key("groovy.synth.velocity", "Vel %s");
    public static final String VELOCITY_TIP = key("groovy.synth.velocity.tip",
            "How hard new notes play, 1 to 100. Shift and the wheel over a note change that note.");

    // ---------------------------------------------------------- patterns

    public static final String PATTERN_PREVIOUS_TIP = key("groovy.synth.pattern.previous.tip",
            "This bar plays the pattern before (0 is silence)");
    public static final String PATTERN_NEXT_TIP = key("groovy.synth.pattern.next.tip",
            "This bar plays the pattern after");
    public static final String PATTERN_NEW = key("groovy.synth.pattern.new", "New");
    public static final String PATTERN_NEW_TIP = key("groovy.synth.pattern.new.tip",
            "Give this bar a new, empty pattern");
    public static final String PATTERN_COPY = key("groovy.synth.pattern.copy", "Copy");
    public static final String PATTERN_COPY_TIP = key("groovy.synth.pattern.copy.tip",
            "Give this bar a copy of its pattern, to change it without the other bars. To copy bars somewhere else: Ctrl+C, then Ctrl+V there.");

    // -------------------------------------------------------------- bars

    /** %1$s is the bar, %2$s its pattern. */
    public static final String BAR_TIP = key("groovy.synth.bar.tip",
            "Bar %1$s: pattern %2$s. Shift-click selects the bars up to here.");
    /**
     * Only %1$s is used. String.format ignores extra arguments, so callers can pass the same two
     * as for BAR_TIP.
     */
    public static final String BAR_TIP_SILENT = key("groovy.synth.bar.tip_silent",
            "Bar %1$s: silence. Shift-click selects the bars up to here.");

    /** The status line. */
    public static final String STATUS_BAR = key("groovy.synth.status.bar",
            "Bar %1$s of %2$s: pattern %3$s of %4$s, played in %5$s bars");
    /**
     * Uses just the first two arguments of STATUS_BAR: the bar and the bar count.
     */
    public static final String STATUS_SILENT = key("groovy.synth.status.silent",
            "Bar %1$s of %2$s: silence. Click the grid to write a note.");
    /**
     * The arguments are note name, step, length and velocity. ("C4", 5, 2, 90) reads: C4: step 5,
     * 2 steps long, velocity 90.
     */
    public static final String STATUS_NOTE = key("groovy.synth.status.note",
            "%1$s: step %2$s, %3$s steps long, velocity %4$s");
    public static final String STATUS_CELL = key("groovy.synth.status.cell",
            "%1$s, step %2$s");
    /**
     * %1$s appears twice. With (3, 6, 2) both the range start and the paste bar read 3: Bars 3 to
     * 6 of track 2 selected ... pastes at bar 3.
     */
    public static final String STATUS_RANGE = key("groovy.synth.status.range",
            "Bars %1$s to %2$s of track %3$s selected. Ctrl+C copies them; Ctrl+V pastes at bar %1$s.");

    // -------------------------------------------------------------- transport

    public static final String PREVIEW = key("groovy.synth.preview", "Preview");
    public static final String PREVIEW_TIP = key("groovy.synth.preview.tip",
            "Play from the bar shown, for you alone (Space)");
    public static final String STOP = key("groovy.synth.stop", "Stop");

    // -------------------------------------------------------- history

    public static final String UNDO = key("groovy.synth.undo", "Undo");
    /**
     * The count of 100 kept edits lives in this text only.
     */
    public static final String UNDO_TIP = key("groovy.synth.undo.tip",
            "Undo the last edit (Ctrl+Z). The last 100 are kept.");
    public static final String REDO = key("groovy.synth.redo", "Redo");
    public static final String REDO_TIP = key("groovy.synth.redo.tip",
            "Redo (Ctrl+Y)");

    // ------------------------------------------------- clipboard and tapes

    public static final String PASTE = key("groovy.synth.paste", "Paste");
    /**
     * Names the grv1: prefix that the share code copied by COPY_CODE uses.
     */
    public static final String PASTE_TIP = key("groovy.synth.paste.tip",
            "Paste from the clipboard (Ctrl+V): bars copied with Ctrl+C go into the selected bar; a grv1: share code, a BeepBox link or BeepBox JSON is imported. A MIDI file you can drop on this screen.");
    public static final String COPY_CODE = key("groovy.synth.copy_code", "Copy code");
    public static final String COPY_CODE_TIP = key("groovy.synth.copy_code.tip",
            "Copy the song as a grv1: share code. Paste it in any Groovy world.");
    public static final String LOAD_TAPE = key("groovy.synth.load_tape", "Load tape");
    public static final String LOAD_TAPE_TIP = key("groovy.synth.load_tape.tip",
            "Load the song on the tape in the slot. Undo takes it back.");
    public static final String DEMO = key("groovy.synth.demo", "Demo");
    public static final String DEMO_TIP = key("groovy.synth.demo.tip",
            "Load one of the demo songs; press again for the next. Undo takes it back. Somebody left these on the desk.");
    public static final String SAVE = key("groovy.synth.save", "Save");
    public static final String SAVE_TIP = key("groovy.synth.save.tip",
            "Record onto the tape in the slot. Label it; you won't remember what 'final_2' was.");

    // ----------------------------------------------------------- saving

    public static final String SAVE_NO_TAPE = key("groovy.synth.save.no_tape",
            "Put a blank tape or a tape in the synthesizer's slot to save.");
    public static final String DONE = key("groovy.synth.done", "Done");
    public static final String SAVING = key("groovy.synth.saving", "Recording...");
    public static final String NO_SERVER = key("groovy.synth.no_server",
            "This server can't take songs.");
    public static final String NO_ANSWER = key("groovy.synth.no_answer",
            "No answer from the server. Try again.");
    /**
     * A single %s takes the character count of the copied code.
     */
    public static final String COPIED = key("groovy.synth.copied",
            "Share code copied: %s characters.");
    public static final String LOADING = key("groovy.synth.loading",
            "Loading the tape...");
    public static final String LOADED = key("groovy.synth.loaded",
            "Loaded \"%s\".");
    public static final String BLANK_HERE = key("groovy.synth.blank_here",
            "This tape is blank here.");
    /**
     * The arguments come as name, number, count but print in a different order. ("Lullaby", 2, 5)
     * reads: Demo 2 of 5: "Lullaby". Undo takes it back.
     */
    public static final String DEMO_LOADED = key("groovy.synth.demo.loaded",
            "Demo %2$s of %3$s: \"%1$s\". Undo takes it back.");
    public static final String DEMO_MISSING = key("groovy.synth.demo.missing",
            "The demo songs are missing from this copy of Groovy.");
    public static final String NOTHING_TO_LOAD = key("groovy.synth.nothing_to_load",
            "There is no recorded tape in the slot.");
    public static final String CLIPBOARD_EMPTY = key("groovy.synth.clipboard_empty",
            "The clipboard is empty.");

    // -------------------------------------------- dropped files

    public static final String READING = key("groovy.synth.reading", "Reading...");
    public static final String UNREADABLE_FILE = key("groovy.synth.unreadable_file",
            "That file can't be read.");

    // ------------------------------------------------------------ import

    public static final String IMPORT_TITLE = key("groovy.synth.import.title", "Import");
    public static final String IMPORT_USE = key("groovy.synth.import.use", "Use this song");
    public static final String IMPORT_CANCEL = key("groovy.synth.import.cancel", "Cancel");
    public static final String IMPORT_USED = key("groovy.synth.import.used",
            "Imported. Undo takes it back.");

    // ------------------------------------------------------------ track bars

    public static final String COPIED_BAR = key("groovy.synth.copied_bar",
            "Copied bar %1$s of track %2$s. Ctrl+V pastes it at the selected bar.");
    /**
     * The range start and end come before the track number, as in STATUS_RANGE.
     */
    public static final String COPIED_BARS = key("groovy.synth.copied_bars",
            "Copied bars %1$s to %2$s of track %3$s. Ctrl+V pastes them at the selected bar.");
    public static final String COPY_TOO_BIG = key("groovy.synth.copy_too_big",
            "Too much to copy at once: copied bars hold what a tape holds. Select fewer.");
    /**
     * The count comes first, then the start bar. (4, 9) reads: Pasted 4 bars from bar 9.
     */
    public static final String PASTED = key("groovy.synth.pasted",
            "Pasted %1$s bars from bar %2$s. Undo takes them back.");
    /**
     * The arguments are pasted bars, wanted bars and the song's last bar. (3, 5, 8) reads: Pasted
     * 3 of 5 bars: the song ends at bar 8.
     */
    public static final String PASTED_CUT = key("groovy.synth.pasted_cut",
            "Pasted %1$s of %2$s bars: the song ends at bar %3$s.");
    public static final String CLIP_DAMAGED = key("groovy.synth.clip_damaged",
            "The copied bars on the clipboard are damaged. Copy them again.");

    static {
        // These two keys get no field here; they are recorded only so english() and all() include
        // them. The summary takes seven positional arguments, in the order of its placeholders.
        key("groovy.synth.import.summary",
                "Imported from %1$s: %2$s of %3$s tracks, %4$s of %5$s notes, %6$s KB of %7$s KB");
        key("groovy.synth.import.failed", "Nothing imported from %1$s.");
        // One key per import format, with each format's display name as its English line. The key
        // text comes from ImportReport.sourceKey.
        for (SourceFormat f : SourceFormat.values()) {
            key(ImportReport.sourceKey(f), f.displayName());
        }
        // Only refused edits have a message to show.
        for (EditResult r : EditResult.values()) {
            if (r.refused()) {
                key(r.langKey(), r.english());
            }
        }
        // Drum keys are made from the slot's ordinal. Reordering DrumSlot changes which key each
        // slot gets.
        for (DrumSlot slot : DrumSlot.values()) {
            key(EditorText.drumKey(slot.ordinal()), EditorText.drumEnglish(slot));
        }
        // Both keys come from kindKey, so the keys recorded here match the ones that method hands
        // out.
        key(kindKey(TrackKind.PITCH), "Pitch");
        key(kindKey(TrackKind.DRUM), "Drums");
        // English names of the instruments, by id.
        Map<String, String> instruments = Map.of(
                "groovy:keys", "Keys",
            "groovy:bass", "Bass",
            "groovy:lead", "Lead",
            "groovy:pad", "Pad",
            "groovy:pluck", "Pluck",
            "groovy:bell", "Bell",
            "groovy:kit", "Kit");
        // Keys come from the ids InstrumentChoices lists for each kind. Each id's English line is
        // looked up in the map above; Map.get returns null for an id not in it, and that null is
        // stored as the line. An id listed under both kinds is put twice and keeps its first
        // place.
        for (TrackKind kind : TrackKind.values()) {
            for (String id : InstrumentChoices.forKind(kind)) {
                key(InstrumentChoices.langKey(id), instruments.get(id));
            }
        }
    }

    /** The translation key of a track's kind. */
    public static String kindKey(TrackKind kind) {
        // Anything that is not DRUM, null included, gets the pitch key.
        return kind == TrackKind.DRUM
                ? "groovy.synth.kind.drum" : "groovy.synth.kind.pitch";
    }

    /** Hands out every key this class declares, with its English line. */
    public static void english(BiConsumer<String, String> add) {
        // The map keeps insertion order, so pairs arrive in the order above: field constants
        // first, then the static block's keys.
        ENGLISH.forEach(add);
    }

    /** Every key this class knows, with its English line. */
    public static Map<String, String> all() {
        // A read-only view of the same map, not a copy. Nothing is added after class
        // initialization, so its content stays fixed.
        return Collections.unmodifiableMap(ENGLISH);
    }
}
