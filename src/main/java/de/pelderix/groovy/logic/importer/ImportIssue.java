package de.pelderix.groovy.logic.importer;

/**
 * One thing that happened to the song during import, aggregated.
 *
 * @param detail a few example values (note names, pitches, track names), or ""
 */
public record ImportIssue(IssueCode code, int count, String detail) {

    public ImportIssue {
        // A null detail is stored as "", so detail() never returns null.
        detail = detail == null ? "" : detail;
    }

    public Severity severity() {
        return code.severity();
    }
}
