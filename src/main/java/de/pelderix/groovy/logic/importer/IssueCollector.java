package de.pelderix.groovy.logic.importer;

import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongLimits;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Accumulates issues while an import runs, then seals them into an
 * {@link ImportResult}. Identical infractions within one import are aggregated by
 * code (counts added, detail examples unioned), so a MIDI with 1,200 off-grid notes
 * reports once, not 1,200 times.
 */
public final class IssueCollector {

    private final Map<IssueCode, Integer> counts = new EnumMap<>(IssueCode.class);
    private final Map<IssueCode, Set<String>> details = new EnumMap<>(IssueCode.class);

    public IssueCollector add(IssueCode code, int count, String detail) {
        // A zero or negative count is a no-op, so callers can pass a raw tally without checking it
        // first.
        if (count <= 0) {
            return this;
        }
        // The sum saturates at Integer.MAX_VALUE instead of wrapping negative.
        counts.merge(code, count, (a, b) -> (int) Math.min(Integer.MAX_VALUE, (long) a + b));
        // Blank details are dropped. The LinkedHashSet drops repeats and keeps first-seen order.
        if (detail != null && !detail.isBlank()) {
            details.computeIfAbsent(code, c -> new LinkedHashSet<>()).add(detail.strip());
        }
        return this;
    }

    public IssueCollector add(IssueCode code) {
        return add(code, 1, null);
    }

    public IssueCollector add(IssueCode code, String detail) {
        return add(code, 1, detail);
    }

    public boolean hasErrors() {
        // Codes added with a non-positive count are never stored, so they can't cause an error
        // here.
        return counts.keySet().stream().anyMatch(c -> c.severity() == Severity.ERROR);
    }

    public int count(IssueCode code) {
        return counts.getOrDefault(code, 0);
    }

    /** Seal the issues. The song survives only when no error was recorded. */
    public ImportResult finish(Song song, SourceFormat source, ImportStats stats) {
        List<ImportIssue> issues = new ArrayList<>();
        counts.forEach((code, count) -> issues.add(
                new ImportIssue(code, count, joinedDetail(code))));
        // Sorting by code makes the order independent of the order in which issues were added.
        issues.sort(Comparator.comparing(ImportIssue::code));
        boolean failed = hasErrors();
        return new ImportResult(
                failed ? Optional.empty() : Optional.ofNullable(song),
                issues, source, failed ? stats.withEncodedBytes(0) : stats);
    }

    /** The distinct detail values, joined and capped at 120 code points. */
    private String joinedDetail(IssueCode code) {
        Set<String> parts = details.get(code);
        if (parts == null) {
            return "";
        }
        String joined = String.join(", ", parts);
        int max = SongLimits.MAX_ISSUE_DETAIL_CHARS;
        if (joined.codePointCount(0, joined.length()) <= max) {
            return joined;
        }
        // This keeps 119 code points plus the ellipsis, 120 in all, without splitting a surrogate
        // pair. A 200-code-point join becomes its first 119 plus "…".
        return joined.substring(0, joined.offsetByCodePoints(0, max - 1)) + "\u2026";
    }
}
