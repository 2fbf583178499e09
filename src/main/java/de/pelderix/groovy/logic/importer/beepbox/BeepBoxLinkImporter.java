/*
 * Decodes BeepBox's compact song string with BeepBoxLink. A failed decode becomes a failure result
 * carrying the decoder's own error and detail. A decoded song goes to BeepBoxMapper tagged as a
 * link import. Any RuntimeException along the way ends in a MALFORMED failure.
 */
package de.pelderix.groovy.logic.importer.beepbox;

import de.pelderix.groovy.logic.importer.ImportResult;
import de.pelderix.groovy.logic.importer.IssueCode;
import de.pelderix.groovy.logic.importer.SourceFormat;
import de.pelderix.groovy.logic.importer.TextImporter;

/** Imports BeepBox's compact song string, the token beepbox.co puts in its address bar;
 *  see [BeepBoxLink] for the decoding. */
public final class BeepBoxLinkImporter implements TextImporter {

    @Override
    public ImportResult importText(String input) {
        try {
            var decoded = BeepBoxLink.decode(input);
            if (!decoded.ok()) {
                return ImportResult.failure(SourceFormat.BEEPBOX_LINK, decoded.error(), decoded.detail());
            }
            return BeepBoxMapper.map(decoded.song(), SourceFormat.BEEPBOX_LINK);
        } catch (RuntimeException crash) {
            return ImportResult.failure(SourceFormat.BEEPBOX_LINK, IssueCode.MALFORMED, "unreadable data");
        }
    }
}
