package de.pelderix.groovy.logic.importer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.pelderix.groovy.logic.importer.beepbox.BeepBoxJsonImporter;
import de.pelderix.groovy.logic.importer.beepbox.BeepBoxLinkImporter;
import de.pelderix.groovy.logic.importer.midi.MidiImporter;
import de.pelderix.groovy.logic.song.Pattern;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongBinary;
import de.pelderix.groovy.logic.song.SongCanonical;
import de.pelderix.groovy.logic.song.SongLimits;
import de.pelderix.groovy.logic.song.SongValidator;
import de.pelderix.groovy.logic.song.Track;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * The single entry point for getting a song into {@code Song}, from pasted text or
 * a dropped file. Stateless: takes input, returns {@link ImportResult}.
 */
public final class SongImporter {

    /**
     * All entry points are static.
     */
    private SongImporter() {
    }

    private static final TextImporter GROOVY = new GroovyImporter();
    private static final TextImporter BEEPBOX_JSON = new BeepBoxJsonImporter();
    private static final TextImporter BEEPBOX_LINK = new BeepBoxLinkImporter();
    private static final BytesImporter MIDI = new MidiImporter();

    /**
     * Import pasted text. Accepts a grv1: share code, Groovy JSON, a BeepBox link
     * ({@code #...} or a bare link fragment), or raw BeepBox JSON.
     */
    public static ImportResult importText(String text) {
        // StackOverflowError is caught as well, so input that drives a recursive decoder too deep
        // ends as MALFORMED instead of escaping.
        try {
            if (text == null) {
                return unrecognized();
            }
            // The limit counts UTF-16 chars (1,048,576) and is checked before stripping.
            if (text.length() > SongLimits.MAX_IMPORT_TEXT_CHARS) {
                return ImportResult.failure(SourceFormat.UNKNOWN, IssueCode.INPUT_TOO_LARGE, null);
            }
            String t = text.strip();
            if (t.isEmpty()) {
                return unrecognized();
            }
            // The match is case-insensitive, and the colon must sit at index 3 to 7, so "grv1:"
            // passes and "grv12345:" does not. This check runs before the '#' check, so a share
            // code containing '#' is never treated as a link.
            if (t.regionMatches(true, 0, "grv", 0, 3)
                    && t.indexOf(':') > 0 && t.indexOf(':') < 8) {
                return seal(GROOVY.importText(t));
            }
            // The JSON is routed by its "format" field in importJson.
            if (t.startsWith("{")) {
                return importJson(t);
            }
            int hash = t.indexOf('#');
            if (hash >= 0) {
                // Everything after the first '#' is the link's song payload.
                String song = t.substring(hash + 1).strip();
                // A link fragment may hold uncompressed JSON rather than a compressed song.
                if (song.startsWith("{")) {
                    return importJson(song);
                }
                return song.isEmpty() ? unrecognized() : seal(BEEPBOX_LINK.importText(song));
            }
            // The caller has already ruled out empty text, which looksLikeBareBeepBox relies on.
            if (looksLikeBareBeepBox(t)) {
                return seal(BEEPBOX_LINK.importText(t));
            }
            return unrecognized();
        } catch (RuntimeException | StackOverflowError e) {
            return ImportResult.failure(SourceFormat.UNKNOWN, IssueCode.MALFORMED, "unreadable data");
        }
    }

    /**
     * Import file bytes. MIDI is recognized by the {@code MThd} magic (or a RIFF
     * {@code RMID} container); everything else is decoded as UTF-8 text and routed
     * through {@link #importText}.
     */
    public static ImportResult importBytes(byte[] bytes, String fileName) {
        try {
            if (bytes == null || bytes.length == 0) {
                return unrecognized();
            }
            // This caps files at 524,288 bytes, MIDI included, because it runs before the magic
            // check.
            if (bytes.length > SongLimits.MAX_IMPORT_BINARY_BYTES) {
                return ImportResult.failure(SourceFormat.UNKNOWN, IssueCode.INPUT_TOO_LARGE, null);
            }
            // In a RIFF file, bytes 4 to 7 hold the chunk size, so the form type "RMID" sits at
            // offset 8.
            if (startsWith(bytes, 0, "MThd")
                    || (startsWith(bytes, 0, "RIFF") && startsWith(bytes, 8, "RMID"))) {
                return seal(MIDI.importBytes(bytes, fileName == null ? "" : fileName));
            }
            String text;
            try {
                // Strict decoding rejects files with invalid UTF-8 instead of importing
                // replacement characters.
                text = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes)).toString();
            } catch (CharacterCodingException e) {
                return unrecognized();
            }
            // strip() in importText would not remove U+FEFF, because it isn't whitespace, so it is
            // removed here.
            if (!text.isEmpty() && text.charAt(0) == '\uFEFF') {
                text = text.substring(1); // drop a leading byte-order mark
            }
            // Input of at most 524,288 bytes decodes to at most that many chars, so the text limit
            // can't trigger.
            return importText(text);
        } catch (RuntimeException | StackOverflowError e) {
            return ImportResult.failure(SourceFormat.UNKNOWN, IssueCode.MALFORMED, "unreadable data");
        }
    }

    private static ImportResult importJson(String json) {
        JsonElement root;
        try {
            // Unparseable JSON is MALFORMED with source UNKNOWN; no importer ran.
            root = JsonParser.parseString(json);
        } catch (RuntimeException e) {
            return ImportResult.failure(SourceFormat.UNKNOWN, IssueCode.MALFORMED, "not valid JSON");
        }
        if (!root.isJsonObject()) {
            return unrecognized();
        }
        JsonObject o = root.getAsJsonObject();
        // A missing or non-primitive "format" reads as "". A numeric value reads as its text.
        String format = o.has("format") && o.get("format").isJsonPrimitive()
                ? o.get("format").getAsString() : "";
        // Groovy is checked first, so a Groovy document that also has a "channels" key goes to
        // GroovyImporter.
        if (format.toLowerCase(Locale.ROOT).equals("groovy")) {
            return seal(GROOVY.importText(json));
        }
        // A "channels" key alone is enough to route the document to BeepBox.
        if (format.equalsIgnoreCase("beepbox") || o.has("channels")) {
            return seal(BEEPBOX_JSON.importText(json));
        }
        return unrecognized();
    }

    // ----- heuristics --------------------------------------------------------

    private static final String BEEPBOX_ALPHABET =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_.";
    /** Characters a compressed BeepBox song can start with. */
    private static final String BEEPBOX_FIRST = "23456789jgud";

    /**
     * Conservative test for a pasted compressed song without a {@code #} prefix:
     * a plausible first character and nothing but link characters or whitespace.
     */
    private static boolean looksLikeBareBeepBox(String t) {
        if (BEEPBOX_FIRST.indexOf(t.charAt(0)) < 0) {
            return false;
        }
        // Whitespace anywhere is allowed, so a line-wrapped paste still matches.
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (BEEPBOX_ALPHABET.indexOf(c) < 0 && !Character.isWhitespace(c)) {
                return false;
            }
        }
        return true;
    }

    // ----- the shared sealing step -------------------------------------------

    /**
     * The one place a song becomes an import result: normalize, then validate.
     * An empty song or anything {@code SongValidator} rejects fails the import;
     * otherwise the stats get the encoded size of the normalized song.
     * An already failed result is returned untouched.
     */
    static ImportResult seal(ImportResult result) {
        // A failed result is passed through unchanged, including its stats.
        if (!result.ok()) {
            return result;
        }
        // Emptiness, validity and size are all judged on the normalized song, not the importer's
        // output.
        Song song = SongCanonical.normalize(result.song().orElseThrow());
        if (noteCount(song) == 0) {
            return withError(result, IssueCode.EMPTY_SONG, null);
        }
        List<String> problems = SongValidator.problems(song);
        if (!problems.isEmpty()) {
            long size = SongBinary.encodedSize(song);
            // Only when the validator reports a single problem and the size exceeds 24,576 bytes
            // is it reported as TOO_BIG_FOR_TAPE. For example, 30,000 bytes gives "30,000 bytes, a
            // tape holds 24,576".
            if (problems.size() == 1 && size > SongLimits.MAX_ENCODED_BYTES) {
                return withError(result, IssueCode.TOO_BIG_FOR_TAPE, String.format(Locale.ROOT,
                        "%,d bytes, a tape holds %,d", size, SongLimits.MAX_ENCODED_BYTES));
            }
            // Otherwise, only the first problem is shown.
            return withError(result, IssueCode.MALFORMED,
                    "the importer made an invalid song: " + problems.getFirst());
        }
        int bytes = SongBinary.encode(song).length;
        // Copying keeps the importer's warnings and info on the sealed result.
        IssueCollector issues = copy(result);
        return issues.finish(song, result.source(), result.stats().withEncodedBytes(bytes));
    }

    private static ImportResult withError(ImportResult result, IssueCode code, String detail) {
        // The stats are passed through, but finish zeroes encodedBytes because an error is
        // present.
        return copy(result).add(code, 1, detail).finish(null, result.source(), result.stats());
    }

    private static IssueCollector copy(ImportResult result) {
        IssueCollector issues = new IssueCollector();
        // Each code appears once in a result, so this re-adds one entry per code. The detail
        // re-enters as a single, already joined and possibly truncated string.
        for (ImportIssue i : result.issues()) {
            issues.add(i.code(), i.count(), i.detail());
        }
        return issues;
    }

    private static int noteCount(Song song) {
        int n = 0;
        for (Track track : song.tracks()) {
            for (Pattern p : track.patterns()) {
                // Sums the notes in every pattern of every track.
                n += p.notes().size();
            }
        }
        return n;
    }

    private static ImportResult unrecognized() {
        return ImportResult.failure(SourceFormat.UNKNOWN, IssueCode.UNRECOGNIZED_INPUT, null);
    }

    private static boolean startsWith(byte[] bytes, int at, String ascii) {
        // Input too short to hold the magic at that offset never matches.
        if (bytes.length < at + ascii.length()) {
            return false;
        }
        for (int i = 0; i < ascii.length(); i++) {
            // Compares signed bytes with chars, which works for ASCII magic only.
            if (bytes[at + i] != ascii.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
