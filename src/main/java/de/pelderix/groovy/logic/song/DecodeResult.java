/*
 * A sealed result that is either a Success holding a song or a Failure holding a Reason and a
 * message. The default methods let callers use either case without a type test.
 */
package de.pelderix.groovy.logic.song;

import java.util.Optional;

/** What reading a song's bytes or share code gave: a valid song, or why not. */
public sealed interface DecodeResult {

    enum Reason { MALFORMED, UNSUPPORTED_VERSION, TOO_BIG }

    record Success(Song song) implements DecodeResult {
    }

    record Failure(Reason reason, String message) implements DecodeResult {
    }

    default Optional<Song> optionalSong() {
        return this instanceof Success s ? Optional.of(s.song()) : Optional.empty();
    }

    /** The failure for a log, "" on success. */
    default String error() {
        // For example, a TOO_BIG failure with message m reads TOO_BIG: m.
        return this instanceof Failure f ? f.reason() + ": " + f.message() : "";
    }
}
