package de.pelderix.groovy.comfort;

import de.pelderix.groovy.logic.comfort.CouchPiece;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * The couch piece as a blockstate value; the layout logic lives in {@link CouchPiece}.
 */
public enum CouchShape implements StringRepresentable {
    SINGLE(CouchPiece.SINGLE),
    LEFT(CouchPiece.LEFT),
    MIDDLE(CouchPiece.MIDDLE),
    RIGHT(CouchPiece.RIGHT);

    private final CouchPiece piece;

    CouchShape(CouchPiece piece) {
        this.piece = piece;
    }

    public CouchPiece piece() {
        return piece;
    }

    /** Relies on both enums declaring their pieces in the same order. */
    public static CouchShape of(CouchPiece piece) {
        // Reordering or adding a constant in only one of the two enums silently maps pieces to the
        // wrong shape.
        return CouchShape.values()[piece.ordinal()];
    }

    @Override
    public String getSerializedName() {
        // These lower-case names are the stored blockstate values, so renaming a constant changes
        // saved states and model keys.
        return name().toLowerCase(Locale.ROOT);
    }
}
