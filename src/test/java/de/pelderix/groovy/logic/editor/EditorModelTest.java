/*
 * Drives EditorSession and its SongDraft the way the song editor screen does, then checks the
 * pixel maths of EditorLayout and GridGeometry. The first test chains a toggle, a copy and paste
 * through the clip's text form, and undos, and each step depends on the draft state the previous
 * one left. The second test is pure arithmetic on a layout placed at 100, 100.
 */
package de.pelderix.groovy.logic.editor;

import de.pelderix.groovy.logic.song.TrackKind;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The editor model as SongEditorScreen drives it, and the layout maths it draws with. */
class EditorModelTest {

    @Test
    void anEditItsUndoAndAClipCopiedAndPasted() {
        EditorSession session = new EditorSession();
        SongDraft draft = session.draft();
        TrackKind kind = session.kind();

        // A press on the grid: a new note at step 4.
        assertEquals(EditResult.CHANGED, draft.toggle(0, 0, 4, 60, session.defaultLength(kind), session.velocity(), "grid#1"));
        // Ending the gesture makes the toggle its own undo step; the two undos below revert the
        // paste first and then the toggle.
        draft.endGesture();
        // A lookup at step 5 finds the note that starts at step 4, so noteAt matches any step a
        // note covers.
        assertEquals(List.of(60), draft.noteAt(0, 0, 5).pitches());

        // Copy bar 0, paste it at bar 3.
        String text = Clip.of(draft.song(), session.track(), session.selectionStart(), session.selectionEnd()).encode();
        session.selectBar(3, 20);
        assertEquals(EditResult.CHANGED, draft.paste(session.track(), session.selectionStart(), Clip.decode(text)));
        assertEquals(draft.notes(0, 0), draft.notes(0, 3));
        // The pasted bar shares the copied bar's pattern.
        assertEquals(List.of(1, 0, 0, 1, 0, 0, 0, 0), draft.toSong().tracks().getFirst().sequence());

        assertTrue(draft.undo());
        assertEquals(List.of(), draft.notes(0, 3));
        assertTrue(draft.undo());
        assertNull(draft.noteAt(0, 0, 4));
        // A third undo finds nothing left and returns false.
        assertFalse(draft.undo());
        // A clip of a drum bar does not paste onto a pitch track.
        Clip drums = new Clip(TrackKind.DRUM, "groovy:kit", 16, List.of(List.of()));
        assertEquals(EditResult.WRONG_KIND, draft.paste(0, 0, drums));
    }

    @Test
    void layoutAndGridMaths() {
        EditorLayout layout = EditorLayout.of(100, 100);
        assertEquals(new EditorLayout.Rect(64, 104, 358, 102), layout.grid());
        assertEquals(20, layout.visibleBars());

        // The cell width is 358 / 16 = 22 and the row height is 102 / 12 = 8, both rounded down.
        GridGeometry grid = layout.gridFor(16, 12, 10);
        assertEquals(List.of(22, 8, 12), List.of(grid.cellWidth(), grid.rowHeight(), grid.rows()));
        // x 164 is 100 pixels into the grid, and 100 / 22 gives column 4.
        assertEquals(4, grid.column(64 + 100));
        // 16 × 22 = 352 pixels is one past the last column, so the column is -1; clampedColumn
        // instead pins to 0 or 15.
        assertEquals(-1, grid.column(64 + 16 * 22));
        assertEquals(0, grid.clampedColumn(0));
        assertEquals(15, grid.clampedColumn(1000));
        // y 103 lies one pixel above the grid's top at 104.
        assertEquals(-1, grid.row(103));
    }
}
