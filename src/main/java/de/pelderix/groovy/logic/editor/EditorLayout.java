package de.pelderix.groovy.logic.editor;

/**
 * Every rectangle in the editor, derived once from the screen size. A screen smaller than the minimum
 * is laid out at the minimum size.
 */
public record EditorLayout(
        int width,
        int height,
        Rect header,
        /** The track selector. */
        Rect trackList,
        /** The bar strip beside the track list. */
        Rect barStrip,
        /** One row of controls below the track list. */
        Rect controls,
        Rect labels,
        Rect grid,
        Rect status,
        /** The button row along the bottom. */
        Rect buttons
) {
    public static final int MARGIN = 4;
    /** Height of the header and button rows. */
    public static final int ROW = 16;
    public static final int TRACK_ROW = 10;
    public static final int TRACK_LIST_WIDTH = 132;
    /** Width of one bar in the bar strip. */
    public static final int BAR_CELL = 14;
    /** Width of the row label column beside the grid. */
    public static final int LABEL_WIDTH = 58;
    /** Status line height. */
    public static final int STATUS = 10;
    /** The smallest size laid out. */
    public static final int MIN_WIDTH = 426;
    public static final int MIN_HEIGHT = 240;

    public record Rect(int x, int y, int w, int h) {
        public int right() {
            return x + w;
        }

        public int bottom() {
            return y + h;
        }

        public boolean contains(double px, double py) {
            // Half-open on both axes: the right and bottom edges lie outside.
            return px >= x && px < x + w && py >= y && py < y + h;
        }

        /** Strict overlap — touching edges do not count. */
        public boolean overlaps(Rect o) {
            return x < o.right() && o.x < right() && y < o.bottom() && o.y < bottom();
        }
    }

    /**
     * Rows are stacked from the top (header, track list, controls) and from the bottom (buttons,
     * status). The grid and labels take whatever height is left between them.
     */
    public static EditorLayout of(int width, int height) {
        int w = Math.max(width, MIN_WIDTH);
        int h = Math.max(height, MIN_HEIGHT);
        int m = MARGIN;

        Rect header = new Rect(m, m, w - 2 * m, ROW);
        int tracksY = header.bottom() + 3;
        // The track list has room for six rows of TRACK_ROW pixels.
        Rect trackList = new Rect(m, tracksY, TRACK_LIST_WIDTH, TRACK_ROW * 6);
        Rect barStrip = new Rect(trackList.right() + m, tracksY, w - trackList.right() - 2 * m, trackList.h());
        Rect controls = new Rect(m, trackList.bottom() + 3, w - 2 * m, ROW - 2);
        Rect buttons = new Rect(m, h - m - ROW, w - 2 * m, ROW);
        Rect status = new Rect(m, buttons.y() - 2 - STATUS, w - 2 * m, STATUS);

        int gridY = controls.bottom() + 4;
        // At the minimum 426×240, the grid starts at y 104 and the status at y 208, so the grid is
        // 102 pixels high. It starts at x 64 and is 358 pixels wide.
        int gridH = status.y() - 2 - gridY;
        Rect labels = new Rect(m, gridY, LABEL_WIDTH, gridH);
        Rect grid = new Rect(labels.right() + 2, gridY, w - labels.right() - 2 - m, gridH);

        return new EditorLayout(w, h, header, trackList, barStrip, controls, labels, grid, status, buttons);
    }

    /** How many bars fit in the strip, at least one. */
    public int visibleBars() {
        // At the minimum width the strip is 282 pixels wide, which holds 20 bars.
        return Math.max(1, barStrip.w() / BAR_CELL);
    }

    /** The note grid for the given steps and rows, with rows shrunk or dropped to fit the grid area. */
    public GridGeometry gridFor(int steps, int rows, int rowHeight) {
        // steps must be positive, or this divides by zero. A 358-pixel grid at 16 steps gives
        // 22-pixel cells, with 6 pixels left unused.
        int cell = Math.max(1, grid.w() / steps);
        int rowH = Math.max(1, Math.min(rowHeight, grid.h() / Math.max(1, rows)));
        // Only as many rows as fit at the chosen height are kept. 12 rows asked at 10 pixels in a
        // 102-pixel grid become 12 rows of 8.
        return new GridGeometry(grid.x(), grid.y(), cell, rowH, steps, Math.min(rows, Math.max(1, grid.h() / rowH)));
    }

    /** Pitch rows that fit at seven pixels each, at least one. */
    public int pitchRows() {
        return Math.max(1, grid.h() / 7);
    }
}
