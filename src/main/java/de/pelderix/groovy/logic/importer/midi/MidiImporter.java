/*
 * Reads a Standard MIDI File from bytes and turns it into an import result. If SmfReader reports a
 * read failure, that error code and detail go back unchanged. Otherwise MidiMapper builds the song
 * while recording issues into a fresh collector, and the collector's finish call packages the
 * song, format and stats.
 */
package de.pelderix.groovy.logic.importer.midi;

import de.pelderix.groovy.logic.importer.BytesImporter;
import de.pelderix.groovy.logic.importer.ImportResult;
import de.pelderix.groovy.logic.importer.IssueCode;
import de.pelderix.groovy.logic.importer.IssueCollector;
import de.pelderix.groovy.logic.importer.SourceFormat;

/** Imports Standard MIDI Files into a song. Pure and synchronous. */
public final class MidiImporter implements BytesImporter {

    @Override
    public ImportResult importBytes(byte[] bytes, String fileName) {
        // StackOverflowError is caught alongside runtime exceptions, so deep or looping input also
        // ends as a MALFORMED failure rather than escaping the caller.
        try {
            var read = SmfReader.read(bytes);
            if (!read.ok()) {
                return ImportResult.failure(SourceFormat.MIDI, read.error(), read.detail());
            }
            // A new collector per call keeps one import's issues out of the next.
            var issues = new IssueCollector();
            // The file name is used only as the title fallback when the first track's name is
            // unusable.
            var mapping = MidiMapper.map(read.file(), fileName, issues);
            return issues.finish(mapping.song(), SourceFormat.MIDI, mapping.stats());
        } catch (RuntimeException | StackOverflowError e) {
            // Any failure while reading or mapping reports the data as malformed.
            return ImportResult.failure(SourceFormat.MIDI,
                    IssueCode.MALFORMED, "unreadable MIDI data");
        }
    }
}
