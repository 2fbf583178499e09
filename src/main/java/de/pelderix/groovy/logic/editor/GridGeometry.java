package de.pelderix.groovy.logic.editor;

/**
 * One grid drawn: where it sits and how fine. The same numbers turn a click back into a column and row.
 */
public record GridGeometry(int x, int y, int cellWidth, int rowHeight, int columns, int rows) {
    public int width() {
        return cellWidth * columns;
    }

    public int height() {
        return rowHeight * rows;
    }

    public boolean contains(double mx, double my) {
        return mx >= x && mx < x + width() && my >= y && my < y + height();
    }

    /** The column under a screen x, or -1 outside the grid. */
    public int column(double mx) {
        if (mx < x || mx >= x + width()) return -1;
        // The cast truncates toward zero. That is exact here, because mx is never left of x.
        return (int) ((mx - x) / cellWidth);
    }

    /** The column under an x, held to the grid's first and last column. */
    public int clampedColumn(double mx) {
        // Math.floor keeps points left of the grid negative before the clamp; with 22-pixel cells,
        // x + 100 gives column 4. The clamp suits dragging past either edge.
        return Math.max(0, Math.min(columns - 1, (int) Math.floor((mx - x) / cellWidth)));
    }

    /** The row under a screen y, or -1 outside the grid. */
    public int row(double my) {
        if (my < y || my >= y + height()) return -1;
        return (int) ((my - y) / rowHeight);
    }

    public int cellX(int column) {
        return x + column * cellWidth;
    }

    public int cellY(int row) {
        return y + row * rowHeight;
    }
}
