/*
 * Names a song by its content: the SHA-256 of its bytes, cut to 16 bytes and written as hex. Ids
 * taken from a song go through normalize and encode first, so songs that differ only in structure
 * share an id.
 */
package de.pelderix.groovy.logic.song;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Optional;

/** A song's content address: the first 128 bits of the SHA-256 of its binary form, as 32 hex digits. */
public record SongId(String hex) {

    public static SongId of(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            // HexFormat.of() writes lowercase, the only form parse accepts.
            return new SongId(HexFormat.of().formatHex(Arrays.copyOf(digest, 16)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime has SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /** The id the song is stored under: that of its normalized song's bytes. */
    public static SongId of(Song song) {
        return of(SongBinary.encode(SongCanonical.normalize(song)));
    }

    /** An id from text, or empty for anything but 32 lowercase hex digits. */
    public static Optional<SongId> parse(String text) {
        // Null, uppercase or wrong-length text gives empty.
        return text != null && text.matches("[0-9a-f]{32}") ? Optional.of(new SongId(text)) : Optional.empty();
    }

    @Override
    public String toString() {
        return hex;
    }
}
