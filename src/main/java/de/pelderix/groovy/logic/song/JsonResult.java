/*
 * Holds the outcome of reading song JSON: a present song means success with no reason and no
 * errors, and an empty song means failure with a reason.
 */
package de.pelderix.groovy.logic.song;

import java.util.List;
import java.util.Optional;

/**
 * What {@link SongJson#read} gave: a song, or the reason and "path: message" errors. The paths of
 * text fields that were cleaned come with either.
 */
public record JsonResult(Optional<Song> song, DecodeResult.Reason reason, List<String> errors,
                         List<String> cleanedText) {

    public JsonResult {
        // Copies both lists into unmodifiable ones, so later changes to the caller's lists don't
        // show here, and a null list throws.
        errors = List.copyOf(errors);
        cleanedText = List.copyOf(cleanedText);
    }

    public static JsonResult success(Song song, List<String> cleaned) {
        return new JsonResult(Optional.of(song), null, List.of(), cleaned);
    }

    public static JsonResult failure(DecodeResult.Reason reason, List<String> errors, List<String> cleaned) {
        return new JsonResult(Optional.empty(), reason, errors, cleaned);
    }

    public boolean ok() {
        return song.isPresent();
    }
}
