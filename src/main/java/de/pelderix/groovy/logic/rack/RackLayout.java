package de.pelderix.groovy.logic.rack;

import java.util.OptionalInt;

/**
 * The two-column record rack: where {@code (row, column)} is, which slot a
 * click fills or empties, how the comparator reads and which of the
 * recorded cover variants a song wears.
 *
 * <p>Records stand in two columns of six rows. All arguments are pure data.
 */
public final class RackLayout {

    public static final int COLUMNS = 2;
    public static final int ROWS = 6;
    public static final int SLOTS = COLUMNS * ROWS;
    /** Height of the rack's face in pixels (of 16); clicks below it hit no slot. */
    public static final int HEIGHT_PIXELS = 14;
    /** Pixels between two rows of the same column. */
    public static final int ROW_PITCH = 2;
    /** Pixels between the columns on one row. */
    public static final int COLUMN_PITCH = 8;
    /** The pixel line the rows are measured from on the face. */
    public static final int TOP_SLOT_Y = 11;
    /** The spine variant of a song without an id. */
    public static final int BLANK = 0;
    /** How many recorded cover variants there are. */
    public static final int RECORDED_VARIANTS = 4;

    private RackLayout() {
    }

    /**
     * The slot on {@code row} (0..5) and {@code column} (0..1).
     */
    public static int slot(int row, int column) {
        if (row < 0 || row >= ROWS || column < 0 || column >= COLUMNS) {
            throw new IllegalArgumentException("row " + row + ", column " + column);
        }
        // Slots run row by row, two to a row. Row 2, column 1 is slot 5, and row(5) = 2, column(5)
        // = 1 turn it back.
        return row * COLUMNS + column;
    }

    public static int row(int slot) {
        return checked(slot) / COLUMNS;
    }

    public static int column(int slot) {
        return checked(slot) % COLUMNS;
    }

    /**
     * The slot under the cursor: {@code (faceX, faceY)} normalized over the
     * 16×16 face. Columns split the face at its middle, rows step every
     * {@link #ROW_PITCH} pixels; anything outside the face or below
     * {@link #HEIGHT_PIXELS} is {@code empty}.
     */
    public static OptionalInt slotAt(double faceX, double faceY) {
        // The negated test also sends NaN coordinates to empty. faceY needs no upper bound here
        // because HEIGHT_PIXELS cuts it off below.
        if (!(faceX >= 0 && faceX <= 1 && faceY >= 0)) {
            return OptionalInt.empty();
        }
        double y = faceY * 16.0D;
        if (y > HEIGHT_PIXELS) {
            return OptionalInt.empty();
        }
        int column = faceX * 16.0D < 8.0D ? 0 : 1;
        // Rows are counted from the pixel line just below TOP_SLOT_Y, clamped to the rack.
        int row = (int) Math.round((11.5D - y) / ROW_PITCH);
        // Worked: y = 11.5 gives row 0 and y = 1.5 gives row 5. y = 14 rounds to −1 and is clamped
        // to row 0. y = 0 rounds to 6 and is clamped to row 5.
        return OptionalInt.of(slot(Math.max(0, Math.min(ROWS - 1, row)), column));
    }

    /**
     * The slot a new record goes into: the clicked one when it is free,
     * otherwise the first free slot; empty when the rack is full.
     */
    public static OptionalInt slotToFill(OptionalInt aimed, boolean[] occupied) {
        check(occupied);
        // An aimed slot outside 0..11 throws here instead of falling back to a free slot.
        if (aimed.isPresent() && !occupied[checked(aimed.getAsInt())]) {
            return aimed;
        }
        // Filling scans up from slot 0 and taking scans down from slot 11. So an unaimed click
        // fills the lowest free slot and empties the highest occupied one.
        for (int slot = 0; slot < SLOTS; slot++) {
            if (!occupied[slot]) {
                return OptionalInt.of(slot);
            }
        }
        return OptionalInt.empty();
    }

    /**
     * The slot a record is taken from: the clicked one when it is
     * occupied, otherwise the last occupied slot; empty when the rack is
     * empty.
     */
    public static OptionalInt slotToTake(OptionalInt aimed, boolean[] occupied) {
        check(occupied);
        if (aimed.isPresent() && occupied[checked(aimed.getAsInt())]) {
            return aimed;
        }
        for (int slot = SLOTS - 1; slot >= 0; slot--) {
            if (occupied[slot]) {
                return OptionalInt.of(slot);
            }
        }
        return OptionalInt.empty();
    }

    /**
     * The comparator signal for a rack holding {@code records} of
     * {@code slots} possible records: 0 when empty, otherwise 1..15 in
     * proportion to how full it is.
     */
    public static int comparator(int records, int slots) {
        if (slots <= 0) {
            throw new IllegalArgumentException("slots " + slots);
        }
        int filled = Math.max(0, Math.min(slots, records));
        // Integer division: 1 of 12 gives 1 + 14/12 = 2, 6 of 12 gives 8, and 12 of 12 gives 15.
        // Counts outside 0..slots are clamped first.
        return filled == 0 ? 0 : 1 + filled * 14 / slots;
    }

    /**
     * The spine sprite's X offset for a slot's column: 0 for column 0,
     * −{@link #COLUMN_PITCH} for column 1.
     */
    public static int spineOffsetX(int slot) {
        return -COLUMN_PITCH * column(slot);
    }

    /**
     * The spine sprite's Y offset for a slot's row: −{@link #ROW_PITCH}
     * per row.
     */
    public static int spineOffsetY(int slot) {
        return -ROW_PITCH * row(slot);
    }

    /**
     * The cover variant for a song, 1..4, taken from its id so a record
     * keeps its print wherever it stands; 0 for an empty id. {@code
     * Math.floorMod} keeps the result in 1..4 even for a negative
     * {@code hashCode}.
     */
    public static int spineVariant(String songIdHex) {
        if (songIdHex == null || songIdHex.isEmpty()) {
            return BLANK;
        }
        // The Java spec fixes String.hashCode, so the same id yields the same variant on every
        // run.
        return 1 + Math.floorMod(songIdHex.hashCode(), RECORDED_VARIANTS);
    }

    private static int checked(int slot) {
        if (slot < 0 || slot >= SLOTS) {
            throw new IllegalArgumentException("slot " + slot);
        }
        return slot;
    }

    private static void check(boolean[] occupied) {
        if (occupied == null || occupied.length != SLOTS) {
            throw new IllegalArgumentException("expected " + SLOTS + " slots");
        }
    }
}
