package de.pelderix.groovy.logic.importer;

import de.pelderix.groovy.logic.song.Song;

import java.util.List;
import java.util.Optional;

/**
 * Outcome of an import: an optional song plus the issues that were recorded.
 *
 * <p>{@code song} is present exactly when no issue has {@code Severity.ERROR}.
 * {@code source} records what was detected, {@code stats} what survived.
 */
public record ImportResult(Optional<Song> song, List<ImportIssue> issues,
                           SourceFormat source, ImportStats stats) {

    public ImportResult {
        // The list is stored as an unmodifiable copy. List.copyOf throws on a null list or null
        // elements.
        issues = List.copyOf(issues);
    }

    public boolean ok() {
        return song.isPresent();
    }

    public boolean hasWarnings() {
        // Only WARNING counts here; INFO issues don't.
        return issues.stream().anyMatch(i -> i.severity() == Severity.WARNING);
    }

    /** The aggregated issue for {@code code}, when it occurred. */
    public Optional<ImportIssue> issue(IssueCode code) {
        // The collector aggregates by code, so at most one issue per code exists.
        return issues.stream().filter(i -> i.code() == code).findFirst();
    }

    /** A failed import with one error issue and no song. */
    public static ImportResult failure(SourceFormat source, IssueCode code, String detail) {
        IssueCollector issues = new IssueCollector();
        // The song is null, so ok() is false whatever severity the code has.
        issues.add(code, 1, detail);
        return issues.finish(null, source, ImportStats.NONE);
    }
}
