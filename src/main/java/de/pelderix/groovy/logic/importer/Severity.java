package de.pelderix.groovy.logic.importer;

/**
 * ERROR: no song could be produced. WARNING: notes were dropped or moved, or the
 * song's character changed. INFO: something the user should know about, delivered
 * quietly.
 */
public enum Severity {
    /**
     * Only ERROR withholds the song; see IssueCollector.finish.
     */
    ERROR, WARNING, INFO
}
