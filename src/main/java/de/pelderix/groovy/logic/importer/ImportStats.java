package de.pelderix.groovy.logic.importer;

/**
 * What an import kept out of what arrived.
 *
 * @param encodedBytes the song size after import, bytes; 0 before encoding or when
 *                     the import failed
 */
public record ImportStats(int tracksIn, int tracksKept, int notesIn, int notesKept,
                          int encodedBytes) {

    /**
     * All zeros; this is used for imports that produced no song.
     */
    public static final ImportStats NONE = new ImportStats(0, 0, 0, 0, 0);

    public ImportStats withEncodedBytes(int bytes) {
        // Records are immutable, so this returns a new instance.
        return new ImportStats(tracksIn, tracksKept, notesIn, notesKept, bytes);
    }
}
