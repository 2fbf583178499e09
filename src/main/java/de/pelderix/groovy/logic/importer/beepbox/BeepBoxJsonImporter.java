package de.pelderix.groovy.logic.importer.beepbox;

import de.pelderix.groovy.logic.importer.ImportResult;
import de.pelderix.groovy.logic.importer.IssueCode;
import de.pelderix.groovy.logic.importer.SourceFormat;
import de.pelderix.groovy.logic.importer.TextImporter;
import de.pelderix.groovy.logic.song.SongLimits;

/** Imports BeepBox's plain-JSON song format. */
public final class BeepBoxJsonImporter implements TextImporter {

    private static final SourceFormat SOURCE = SourceFormat.BEEPBOX_JSON;

    @Override
    public ImportResult importText(String input) {
        // The whole import is guarded: nothing a hand-edited or corrupt file holds may throw.
        try {
            if (input == null) {
                return ImportResult.failure(SOURCE, IssueCode.MALFORMED, "no text");
            }
            // The limit is 1048576 characters (1024 × 1024 UTF-16 units), not bytes. It is checked
            // before anything is parsed.
            if (input.length() > SongLimits.MAX_IMPORT_TEXT_CHARS) {
                // Bounds the parse itself, not just the mapping.
                return ImportResult.failure(SOURCE, IssueCode.INPUT_TOO_LARGE, "");
            }
            var parsed = BeepBoxJson.read(input);
            // An empty song passes the reader's own issue code and detail through unchanged.
            if (parsed.song().isEmpty()) {
                return ImportResult.failure(SOURCE, parsed.error(), parsed.detail());
            }
            return BeepBoxMapper.map(parsed.song().get(), SOURCE);
        } catch (RuntimeException | StackOverflowError crash) {
            return ImportResult.failure(SOURCE, IssueCode.MALFORMED, "the song couldn't be read");
        }
    }
}
