package de.pelderix.groovy.logic.screen;

import de.pelderix.groovy.logic.editor.EditorLayout;
import de.pelderix.groovy.logic.reception.Frequency;

/**
 * Pure arithmetic behind the screen drawing: a dial frequency's pixel
 * position, the signal meter's height and the chrome rectangles drawn
 * around the editor's content.
 */
public final class ScreenMath {

    /** The dial's scale and needle. */
    public static final int DIAL_X = 8;
    public static final int DIAL_SPAN = 157;
    /** The signal meter's column of steps. */
    public static final int METER_ROWS = 6;
    public static final int METER_HEIGHT = 18;

    private ScreenMath() {
    }

    /** The dial needle's pixel X on fraction = (f - MIN) / (MAX - MIN). */
    public static int needleX(int frequencyTenths) {
        // Out-of-band values are pinned to the ends of the dial.
        int f = Math.max(Frequency.MIN, Math.min(Frequency.MAX, frequencyTenths));
        // The float cast keeps the division from truncating. 917 gives 8 + round(157 × 42 / 205) =
        // 8 + 32 = 40. MIN maps to 8 and MAX to 165.
        return DIAL_X + Math.round((DIAL_SPAN * (float) (f - Frequency.MIN))
                / (Frequency.MAX - Frequency.MIN));
    }

    /**
     * Rows of the signal meter, proportional to {@code range} over
     * {@code maxRange}; a {@code maxRange} <= 0 is unscaled. At least one
     * row stands while on air, every row at or above the cap, none off air.
     */
    public static int meterRows(boolean onAir, int range, int maxRange) {
        if (!onAir || range <= 0) {
            return 0;
        }
        if (maxRange <= 0 || range >= maxRange) {
            return METER_ROWS;
        }
        // Held at five rows so all six appear only at or above maxRange. 99 of 100 rounds up to 6
        // and is held at 5, while 1 of 1000 rounds up to 1.
        return Math.max(1, Math.min(METER_ROWS - 1,
                (int) Math.ceil(METER_ROWS * (double) range / maxRange)));
    }

    /** Top Y of a meter stack of {@code rows} steps, bottom pinned to y=19. */
    public static int meterTop(int rows) {
        // Three pixels per step: six rows put the top at y = 1, and none leave it at 19.
        return 19 - 3 * Math.max(0, Math.min(METER_ROWS, rows));
    }

    /** The six chrome rectangles drawn around the editor's content. */
    public record Chrome(EditorLayout.Rect header, EditorLayout.Rect tracks, EditorLayout.Rect strip,
            EditorLayout.Rect controls, EditorLayout.Rect grid, EditorLayout.Rect buttons) {
    }

    /**
     * The chrome rectangles around the editor's content: frames around the
     * header, the track list, the bar strip, the controls, the step grid
     * together with its labels, and the buttons.
     */
    public static Chrome chrome(EditorLayout layout) {
        EditorLayout.Rect header = layout.header();
        EditorLayout.Rect tracks = layout.trackList();
        EditorLayout.Rect strip = layout.barStrip();
        EditorLayout.Rect controls = layout.controls();
        EditorLayout.Rect labels = layout.labels();
        EditorLayout.Rect grid = layout.grid();
        EditorLayout.Rect buttons = layout.buttons();
        // The grid frame starts at the labels' left edge so the labels sit inside it. Its top and
        // height follow the grid alone.
        return new Chrome(
                new EditorLayout.Rect(header.x() - 2, header.y() - 2, header.w() + 4, header.h() + 3),
                new EditorLayout.Rect(tracks.x() - 2, tracks.y() - 1, tracks.w() + 4, tracks.h() + 2),
                new EditorLayout.Rect(strip.x() - 1, strip.y() - 1, strip.w() + 3, strip.h() + 2),
                new EditorLayout.Rect(controls.x() - 2, controls.y() - 1, controls.w() + 4, controls.h() + 3),
                new EditorLayout.Rect(labels.x() - 1, grid.y() - 1, grid.right() - labels.x() + 3, grid.h() + 2),
                new EditorLayout.Rect(buttons.x() - 2, buttons.y() - 1, buttons.w() + 4, buttons.h() + 3));
    }
}
