package de.pelderix.groovy.logic.importer;

/** Imports song data from text (share code, JSON, or a shared-link fragment). */
public interface TextImporter {
    /**
     * When reached through SongImporter, every result is passed through seal.
     */
    ImportResult importText(String text);
}
