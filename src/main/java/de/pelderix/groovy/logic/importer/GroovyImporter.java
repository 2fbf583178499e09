/*
 * Recognizes Groovy's share code or Groovy JSON from the first non-whitespace text, decodes it
 * with ShareCode or SongJson, and turns decoder failures into error issues. Songs with no notes
 * are rejected; accepted songs get stats that include their binary-encoded size. Issues gather in
 * one IssueCollector, whose finish drops the song once any error is recorded. Any runtime
 * exception thrown during import becomes a MALFORMED failure tagged with the detected format.
 */
package de.pelderix.groovy.logic.importer;

import de.pelderix.groovy.logic.song.DecodeResult;
import de.pelderix.groovy.logic.song.JsonResult;
import de.pelderix.groovy.logic.song.Pattern;
import de.pelderix.groovy.logic.song.ShareCode;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongBinary;
import de.pelderix.groovy.logic.song.SongJson;
import de.pelderix.groovy.logic.song.SongLimits;
import de.pelderix.groovy.logic.song.SongText;
import de.pelderix.groovy.logic.song.Track;

/**
 * Import adapter for Groovy's own formats: the {@code grv1:} share code and Groovy
 * JSON. Both are decoded by the shared song codecs and accepted as-is.
 */
public final class GroovyImporter implements TextImporter {

    @Override
    public ImportResult importText(String text) {
        // Detection runs outside the try so that the catch block can still report which format was
        // recognized.
        SourceFormat source = detect(text);
        try {
            return importAs(text, source);
        } catch (RuntimeException e) {
            return ImportResult.failure(source, IssueCode.MALFORMED, "unreadable");
        }
    }

    /** {@code grv<digits>:} share code, or a Groovy JSON document. */
    static SourceFormat detect(String text) {
        if (text == null) {
            return SourceFormat.UNKNOWN;
        }
        int i = 0;
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        // The prefix needs one to thirteen digits and then a colon; for example, in "  grv12:abc"
        // i is 2, j advances to 6, and the colon at 6 matches, while "grv:" fails because j never
        // moves past i + 3.
        if (text.startsWith("grv", i)) {
            int j = i + 3;
            while (j < text.length() && j < i + 16 && text.charAt(j) >= '0' && text.charAt(j) <= '9') {
                j++;
            }
            if (j > i + 3 && j < text.length() && text.charAt(j) == ':') {
                return SourceFormat.GROOVY_SHARE_CODE;
            }
        }
        // Any text whose first non-whitespace character is a brace counts as JSON; SongJson.read
        // decides whether it actually parses.
        if (text.startsWith("{", i)) {
            return SourceFormat.GROOVY_JSON;
        }
        return SourceFormat.UNKNOWN;
    }

    private static ImportResult importAs(String text, SourceFormat source) {
        if (source == SourceFormat.UNKNOWN) {
            return ImportResult.failure(source, IssueCode.UNRECOGNIZED_INPUT, null);
        }
        if (text.length() > SongLimits.MAX_IMPORT_TEXT_CHARS) {
            return ImportResult.failure(source, IssueCode.INPUT_TOO_LARGE, null);
        }

        IssueCollector issues = new IssueCollector();
        Song song = null;

        if (source == SourceFormat.GROOVY_SHARE_CODE) {
            DecodeResult result = ShareCode.decode(text);
            if (result instanceof DecodeResult.Failure f) {
                issues.add(code(f.reason()), detail(f.message()));
            } else {
                // A result that is not a Failure is expected to carry a song; if it does not,
                // orElseThrow throws, and importText reports that as MALFORMED.
                song = result.optionalSong().orElseThrow();
            }
        } else {
            JsonResult result = SongJson.read(text);
            if (result.ok()) {
                song = result.song().orElseThrow();
                // cleanedText() is non-empty only when sanitizing dropped characters.
                issues.add(IssueCode.TEXT_CLEANED, result.cleanedText().size(), null);
            } else {
                // One issue per reported error; a size error loses its "song: " prefix.
                IssueCode code = code(result.reason());
                for (String error : result.errors()) {
                    String message = code == IssueCode.TOO_BIG_FOR_TAPE
                            ? error.replaceFirst("^song: ", "")
                            : error;
                    issues.add(code, 1, detail(message));
                }
                // With no error messages, one detail-less issue still records the failure, so
                // finish returns no song.
                if (result.errors().isEmpty()) {
                    issues.add(code);
                }
            }
        }

        // A null song here means an error issue is already recorded.
        if (song == null) {
            return issues.finish(null, source, ImportStats.NONE);
        }

        int notes = noteCount(song);
        if (notes == 0) {
            issues.add(IssueCode.EMPTY_SONG);
            return issues.finish(null, source, ImportStats.NONE);
        }
        int tracks = song.tracks().size();
        // Nothing is dropped on this path, so the tracks and notes that arrived are also the ones
        // kept.
        ImportStats stats = new ImportStats(tracks, tracks, notes, notes,
                SongBinary.encode(song).length);
        return issues.finish(song, source, stats);
    }

    /**
     * A missing reason is treated as MALFORMED.
     */
    private static IssueCode code(DecodeResult.Reason reason) {
        if (reason == null) {
            return IssueCode.MALFORMED;
        }
        return switch (reason) {
            case MALFORMED -> IssueCode.MALFORMED;
            case UNSUPPORTED_VERSION -> IssueCode.UNSUPPORTED_VERSION;
            case TOO_BIG -> IssueCode.TOO_BIG_FOR_TAPE;
        };
    }

    /**
     * Decoder messages go into issue details cleaned and capped at MAX_ISSUE_DETAIL_CHARS.
     */
    private static String detail(String message) {
        return SongText.clean(message, SongLimits.MAX_ISSUE_DETAIL_CHARS);
    }

    /**
     * Sums the notes across every pattern of every track, so a song with tracks but empty patterns
     * counts 0.
     */
    static int noteCount(Song song) {
        int n = 0;
        for (Track track : song.tracks()) {
            for (Pattern pattern : track.patterns()) {
                n += pattern.notes().size();
            }
        }
        return n;
    }
}
