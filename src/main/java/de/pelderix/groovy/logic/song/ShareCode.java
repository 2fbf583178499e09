/*
 * Turns songs into text codes and back, with the prefix followed by the unpadded URL-safe Base64
 * of SongBinary's bytes. decode sorts its input into another grv version, text that isn't a code,
 * a body that is too long, bad Base64, or whatever SongBinary.decode returns.
 */
package de.pelderix.groovy.logic.song;

import java.util.Base64;

/** A song as one line of text: {@code grv1:} and its binary form in URL-safe Base64, as {@code Clip} does. */
public final class ShareCode {

    private static final String PREFIX = SongLimits.SHARE_CODE_PREFIX;

    private ShareCode() {
    }

    /** The code of a valid song. */
    public static String encode(Song song) {
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(SongBinary.encode(song));
    }

    /** A song from a code; whitespace anywhere is ignored. Never throws. */
    public static DecodeResult decode(String text) {
        String s = text.strip();
        if (!s.startsWith(PREFIX)) {
            // For example, grv2:abc gives UNSUPPORTED_VERSION with grv2: as its message; colon > 3
            // requires at least one character between grv and the colon.
            int colon = s.indexOf(':');
            return s.startsWith("grv") && colon > 3
                ? new DecodeResult.Failure(DecodeResult.Reason.UNSUPPORTED_VERSION, s.substring(0, colon + 1))
                : new DecodeResult.Failure(DecodeResult.Reason.MALFORMED, "not a " + PREFIX + " code");
        }
        // Whitespace inside the body is removed, so a code wrapped across lines still decodes.
        String body = s.substring(PREFIX.length()).replaceAll("\\s", "");
        // 32768 Base64 characters decode to 24576 bytes.
        if (body.length() > 32768)
            return SongBinary.tooBig(body.length() * 3L / 4);
        try {
            // An IllegalArgumentException from SongBinary.decode is inside the try as well, so it
            // also becomes MALFORMED.
            return SongBinary.decode(Base64.getUrlDecoder().decode(body));
        } catch (IllegalArgumentException e) {
            return new DecodeResult.Failure(DecodeResult.Reason.MALFORMED, "not a share code's letters");
        }
    }
}
