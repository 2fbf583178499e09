package de.pelderix.groovy.logic.comfort;

/**
 * A couch block's shape. Joined seats form {@link #LEFT} and {@link #RIGHT} ends with {@link #MIDDLE}
 * seats between them; a seat with no neighbours is {@link #SINGLE}.
 */
public enum CouchPiece {
    SINGLE, LEFT, MIDDLE, RIGHT;

    /** The seat's shape from whether it joins a couch on each side. */
    public static CouchPiece of(boolean onLeft, boolean onRight) {
        // A seat joined on its right only is the left end of its couch, and one joined on its left
        // only is the right end.
        if (onLeft && onRight) return MIDDLE;
        if (onRight) return LEFT;
        if (onLeft) return RIGHT;
        return SINGLE;
    }

    /** The same piece with left and right swapped; single and middle stay as they are. */
    public CouchPiece mirrored() {
        return switch (this) {
            case LEFT -> RIGHT;
            case RIGHT -> LEFT;
            // SINGLE and MIDDLE are symmetric, so they map to themselves.
            default -> this;
        };
    }

    /** Single seats and left ends have an arm on the left. */
    public boolean armOnLeft() {
        return this == SINGLE || this == LEFT;
    }

    /** Single seats and right ends have an arm on the right. */
    public boolean armOnRight() {
        return this == SINGLE || this == RIGHT;
    }
}
