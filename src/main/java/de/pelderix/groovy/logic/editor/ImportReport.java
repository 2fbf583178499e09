package de.pelderix.groovy.logic.editor;

import de.pelderix.groovy.logic.importer.ImportIssue;
import de.pelderix.groovy.logic.importer.ImportResult;
import de.pelderix.groovy.logic.importer.ImportStats;
import de.pelderix.groovy.logic.importer.Severity;
import de.pelderix.groovy.logic.importer.SourceFormat;
import de.pelderix.groovy.logic.song.SongLimits;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One import, as translation keys and formatted numbers: a summary line and a line per issue.
 *
 * <p>{@code usable} when the import succeeded and no issue is an error.</p>
 */
public record ImportReport(Summary summary, List<Line> lines, boolean usable) {
    /** Source format, kept and total tracks, kept and total notes, encoded size and tape size. */
    public static final String SUMMARY_KEY = "groovy.synth.import.summary";
    /**
     * %1$s is the source name. %2$s to %7$s take the six numbers in the order they are listed in
     * of.
     */
    public static final String SUMMARY_ENGLISH =
            "Imported from %1$s: %2$s of %3$s tracks, %4$s of %5$s notes, %6$s KB of %7$s KB";
    public static final String FAILED_KEY = "groovy.synth.import.failed";
    public static final String FAILED_ENGLISH = "Nothing imported from %1$s.";

    /**
     * List.copyOf makes the list unmodifiable and throws on a null line.
     */
    public ImportReport {
        lines = List.copyOf(lines);
    }

    /** The summary line: its translation key, the source format's key and the numbers that go with it. */
    public record Summary(String key, String sourceKey, List<String> numbers) {
        public Summary {
            numbers = List.copyOf(numbers);
        }
    }

    /** One issue: its key, how severe, how often it was hit, and a detail. */
    public record Line(String key, Severity severity, String count, String detail) {
    }

    /** The report on an import result. */
    public static ImportReport of(ImportResult result) {
        ImportStats s = result.stats();
        String source = sourceKey(result.source());
        // A failed import carries no numbers; its text uses only the source name.
        Summary summary = result.ok()
                ? new Summary(SUMMARY_KEY, source, java.util.List.of(
                        EditorText.number(s.tracksKept()), EditorText.number(s.tracksIn()),
                        EditorText.number(s.notesKept()), EditorText.number(s.notesIn()),
                        EditorText.kilobytes(s.encodedBytes()), EditorText.tapeKilobytes()))
                : new Summary(FAILED_KEY, source, java.util.List.of());
        // Issues keep their order, with one line per issue whatever its severity.
        List<Line> lines = new ArrayList<>(result.issues().size());
        for (ImportIssue issue : result.issues()) {
            lines.add(new Line(issue.code().langKey(), issue.severity(),
                    EditorText.number(issue.count()), clip(issue.detail())));
        }
        // Only ERROR issues make an import unusable. A successful result with warnings stays
        // usable, while a failed result is never usable.
        boolean error = result.issues().stream().anyMatch(i -> i.severity() == Severity.ERROR);
        return new ImportReport(summary, lines, result.ok() && !error);
    }

    /** The translation key of a source format's name. */
    public static String sourceKey(SourceFormat format) {
        // Renaming a SourceFormat constant changes this key.
        return "groovy.synth.import.source." + format.name().toLowerCase(Locale.ROOT);
    }

    /** A detail cut to at most 120 characters; none becomes empty. */
    private static String clip(String detail) {
        if (detail == null) return "";
        // A longer detail is cut to its first 120 characters.
        return detail.length() <= SongLimits.MAX_ISSUE_DETAIL_CHARS ? detail : detail.substring(0, SongLimits.MAX_ISSUE_DETAIL_CHARS);
    }
}
