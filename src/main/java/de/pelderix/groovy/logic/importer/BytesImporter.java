package de.pelderix.groovy.logic.importer;

/** Imports song data from a byte array (a MIDI file). */
public interface BytesImporter {
    /**
     * SongImporter never passes a null fileName here; it substitutes "" first.
     */
    ImportResult importBytes(byte[] bytes, String fileName);
}
