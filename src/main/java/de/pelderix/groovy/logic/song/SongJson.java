package de.pelderix.groovy.logic.song;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The song's text form: readable JSON for hand editing and importing.
 *
 * Reading ignores unknown fields and tolerates a missing author, swing, volume or velocity, each of
 * which has a default. Everything else that is missing, of the wrong type or out of range is
 * reported with its path; text fields that had to be cleaned are listed as cleaned.
 */
public final class SongJson {

    /** The file marker. */
    public static final String FORMAT = "groovy";

    // Numbers far outside any limit are rejected before parsing, so pathological literals never
    // reach the number parser.
    private static final int MAX_NUMBER_CHARS = 30;

    private SongJson() {
    }

    // HTML escaping off so text stays as typed.
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * The readable text. Normalized before writing, so written text always reads back identical.
     */
    public static String write(Song song) {
        // Normalizing comes before validation, so a song that normalization can repair is still
        // written, and the text matches what read() returns after its own normalize.
        Song s = SongCanonical.normalize(song);
        List<String> problems = SongValidator.problems(s);
        if (!problems.isEmpty()) {
            // Invalid songs are refused outright, with every problem joined into the message.
            throw new IllegalArgumentException("not a valid song: " + String.join("; ", problems));
        }
        StringBuilder out = new StringBuilder(4096);
        out.append("{\n");
        out.append("  \"format\": ").append(str(FORMAT)).append(",\n");
        out.append("  \"version\": ").append(SongLimits.FORMAT_VERSION).append(",\n");
        out.append("  \"title\": ").append(str(s.title())).append(",\n");
        out.append("  \"author\": ").append(str(s.author())).append(",\n");
        out.append("  \"tempo\": ").append(s.tempo()).append(",\n");
        out.append("  \"beatsPerBar\": ").append(s.beatsPerBar()).append(",\n");
        out.append("  \"swing\": ").append(s.swing()).append(",\n");
        out.append("  \"bars\": ").append(s.bars()).append(",\n");
        out.append("  \"tracks\": [");
        List<Track> tracks = s.tracks();
        for (int t = 0; t < tracks.size(); t++) {
            Track track = tracks.get(t);
            out.append(t == 0 ? "\n" : ",\n");
            out.append("    {\n");
            out.append("      \"kind\": ").append(str(track.kind().name().toLowerCase(Locale.ROOT)))
                    .append(",\n");
            out.append("      \"instrument\": ").append(str(track.instrument())).append(",\n");
            out.append("      \"volume\": ").append(track.volume()).append(",\n");
            out.append("      \"patterns\": [");
            for (int p = 0; p < track.patterns().size(); p++) {
                out.append(p == 0 ? "\n" : ",\n");
                out.append("        {\n          \"notes\": [");
                List<Note> notes = track.patterns().get(p).notes();
                for (int i = 0; i < notes.size(); i++) {
                    Note n = notes.get(i);
                    out.append(i == 0 ? "\n" : ",\n");
                    out.append("            { \"start\": ").append(n.start())
                            .append(", \"length\": ").append(n.length())
                            .append(", \"velocity\": ").append(n.velocity())
                            .append(", \"pitches\": ").append(ints(n.pitches())).append(" }");
                }
                // An empty note list closes right after its bracket as "notes": []. A filled one
                // closes indented below its last note. Both are valid JSON.
                out.append(notes.isEmpty() ? "]\n" : "\n          ]\n").append("        }");
            }
            out.append(track.patterns().isEmpty() ? "],\n" : "\n      ],\n");
            out.append("      \"sequence\": ").append(ints(track.sequence())).append("\n");
            out.append("    }");
        }
        // With no tracks this still closes the list, as "[\n  ]", which is valid JSON.
        out.append("\n  ]\n}\n");
        return out.toString();
    }

    /**
     * Reads the readable text. Anything unreadable comes back as {@link DecodeResult.Reason#MALFORMED}
     * with path-precise problems; a numeric version that is not this build's comes back as
     * {@link DecodeResult.Reason#UNSUPPORTED_VERSION}.
     */
    public static JsonResult read(String json) {
        try {
            return new ReadContext().read(json);
        } catch (RuntimeException | StackOverflowError e) {
            // Deeply nested input, bad literals and lenient-parser surprises all end up here.
            return JsonResult.failure(DecodeResult.Reason.MALFORMED,
                    List.of("song: unreadable (" + e.getClass().getSimpleName() + ")"), List.of());
        }
    }

    // A JSON string literal as Gson writes it, with HTML escaping off.
    private static String str(String s) {
        // Gson quotes and escapes the string, so quotes, backslashes and controls in a title stay
        // inside the literal.
        return GSON.toJson(new JsonPrimitive(s));
    }

    /**
     * Integers as a JSON list, for example [0, 0, 1], or [] when empty.
     */
    private static String ints(List<Integer> values) {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) out.append(", ");
            out.append(values.get(i));
        }
        return out.append(']').toString();
    }

    /** Per-read state: collected problems plus the paths whose errors make later range checks moot. */
    private static final class ReadContext {

        final List<String> errors = new ArrayList<>();
        /**
         * Only read errors record a path here; range problems added later never do, so they cannot
         * cover one another.
         */
        final List<String> errorPaths = new ArrayList<>();
        final List<String> cleaned = new ArrayList<>();

        JsonResult read(String json) {
            if (json == null) {
                return fail("song: no text");
            }
            JsonElement root;
            try {
                root = JsonParser.parseString(json);
            } catch (RuntimeException e) {
                // Only the first line of the parser's message goes into the report, at most 80
                // characters of it.
                return fail("song: not valid JSON (" + firstLine(e.getMessage()) + ")");
            }
            // A bare number, string, list or null is valid JSON but not a song.
            if (!root.isJsonObject()) {
                return fail("song: not a JSON object");
            }
            JsonObject o = root.getAsJsonObject();

            JsonElement format = o.get("format");
            if (format == null) {
                error("format", "missing, needs \"" + FORMAT + "\"");
            } else if (!(format instanceof JsonPrimitive p) || !p.isString()
                    || !p.getAsString().equals(FORMAT)) {
                // A wrong format is collected, not fatal, so the rest is still read and reported.
                error("format", "not \"" + FORMAT + "\"");
            }

            // A numeric version decides whether the rest is read at all; a missing or unreadable
            // one is reported and reading goes on.
            int version = integer(o, "version", "version", null, 1);
            // A missing or fractional version is reported and reads as the placeholder 1, so
            // reading goes on only while FORMAT_VERSION is 1. An unsupported version returns at
            // once and drops any format error already collected.
            if (version != SongLimits.FORMAT_VERSION) {
                return JsonResult.failure(DecodeResult.Reason.UNSUPPORTED_VERSION,
                        List.of("version: " + version + ", this Groovy reads version "
                                + SongLimits.FORMAT_VERSION), List.of());
            }

            // Placeholders are used only when an error has been recorded, and that always fails
            // the read. They merely let the song be built.
            String title = text(o, "title", "title", null, SongLimits.MAX_TITLE_CODE_POINTS);
            // An absent author is "" as is; a present one is cleaned and may be listed as cleaned.
            String author = text(o, "author", "author", "", SongLimits.MAX_AUTHOR_CODE_POINTS);
            int tempo = integer(o, "tempo", "tempo", null, 120);
            int beatsPerBar = integer(o, "beatsPerBar", "beatsPerBar", null, 16);
            int swing = integer(o, "swing", "swing", 0, 0);
            // guessBars runs even when bars is present, but its value is used only when bars is
            // missing or unreadable.
            int bars = integer(o, "bars", "bars", null, guessBars(o));

            JsonArray trackArray = array(o, "tracks", "tracks");
            List<Track> tracks = new ArrayList<>();
            if (trackArray != null) {
                for (int t = 0; t < trackArray.size(); t++) {
                    // Every track is read even after earlier errors, so one read reports each
                    // problem with its own path.
                    tracks.add(track(trackArray.get(t), "tracks[" + t + "]"));
                }
            }

            Song raw = new Song(title, author, tempo, beatsPerBar, swing, bars, tracks);
            // Out-of-range numbers are reported, not repaired, unless a read error at the same
            // path already covers them.
            for (String problem : SongValidator.rangeProblems(raw)) {
                if (!coveredByError(problem)) {
                    errors.add(problem);
                }
            }
            // The cleaned paths go back with the failure as well.
            if (!errors.isEmpty()) {
                return JsonResult.failure(DecodeResult.Reason.MALFORMED, errors, cleaned);
            }

            // Reached only with no read or range error. The problems below come from the
            // normalized song, such as its encoded size.
            Song song = SongCanonical.normalize(raw);
            // Problems left after normalizing.
            List<String> problems = SongValidator.problems(song);
            if (problems.isEmpty()) {
                return JsonResult.success(song, cleaned);
            }
            // A single problem with an oversized encoding is reported as too big.
            long size = SongBinary.encodedSize(song);
            // TOO_BIG only when size is the sole problem; an oversized song with any other problem
            // stays MALFORMED.
            boolean onlySize = problems.size() == 1 && size > SongLimits.MAX_ENCODED_BYTES;
            return JsonResult.failure(onlySize ? DecodeResult.Reason.TOO_BIG
                    : DecodeResult.Reason.MALFORMED, problems, cleaned);
        }

        Track track(JsonElement element, String path) {
            if (!(element instanceof JsonObject o)) {
                error(path, "not an object");
                // The placeholder track lets the song still be built. Range problems under this
                // path are covered by the error just recorded.
                return new Track(null, null, SongLimits.DEFAULT_VOLUME, List.of(), List.of());
            }
            TrackKind kind = null;
            JsonElement kindElement = o.get("kind");
            String kindPath = path + ".kind";
            if (kindElement == null) {
                error(kindPath, "missing");
            } else if (!(kindElement instanceof JsonPrimitive p) || !p.isString()
                    || !(p.getAsString().equals("pitch") || p.getAsString().equals("drum"))) {
                error(kindPath, "not \"pitch\" or \"drum\"");
            } else {
                kind = p.getAsString().equals("pitch") ? TrackKind.PITCH : TrackKind.DRUM;
            }

            // The instrument is required; a missing volume is read at the default volume.
            String instrument = string(o, "instrument", path + ".instrument");
            // A missing volume is no error. A present but unreadable one is reported and reads as
            // the default.
            int volume = integer(o, "volume", path + ".volume", SongLimits.DEFAULT_VOLUME,
                    SongLimits.DEFAULT_VOLUME);

            List<Pattern> patterns = new ArrayList<>();
            JsonArray patternArray = array(o, "patterns", path + ".patterns");
            if (patternArray != null) {
                for (int p = 0; p < patternArray.size(); p++) {
                    patterns.add(pattern(patternArray.get(p), path + ".patterns[" + p + "]"));
                }
            }
            List<Integer> sequence = new ArrayList<>();
            JsonArray sequenceArray = array(o, "sequence", path + ".sequence");
            if (sequenceArray != null) {
                for (int b = 0; b < sequenceArray.size(); b++) {
                    // Sequence entries that are not whole numbers are reported and read as 0.
                    sequence.add(integer(sequenceArray.get(b), path + ".sequence[" + b + "]", 0));
                }
            }
            return new Track(kind, instrument, volume, patterns, sequence);
        }

        Pattern pattern(JsonElement element, String path) {
            if (!(element instanceof JsonObject o)) {
                error(path, "not an object");
                return new Pattern(List.of());
            }
            List<Note> notes = new ArrayList<>();
            JsonArray noteArray = array(o, "notes", path + ".notes");
            if (noteArray != null) {
                for (int i = 0; i < noteArray.size(); i++) {
                    notes.add(note(noteArray.get(i), path + ".notes[" + i + "]"));
                }
            }
            return new Pattern(notes);
        }

        Note note(JsonElement element, String path) {
            if (!(element instanceof JsonObject o)) {
                error(path, "not an object");
                // The placeholder's pitch 0 is below MIN_PITCH, but the error just recorded covers
                // it.
                return new Note(0, 1, SongLimits.DEFAULT_VELOCITY, List.of(0));
            }
            // start and length are required; a missing velocity is read at the default velocity.
            int start = integer(o, "start", path + ".start", null, 0);
            int length = integer(o, "length", path + ".length", null, 1);
            int velocity = integer(o, "velocity", path + ".velocity",
                    SongLimits.DEFAULT_VELOCITY, SongLimits.DEFAULT_VELOCITY);
            List<Integer> pitches = new ArrayList<>();
            JsonArray pitchArray = array(o, "pitches", path + ".pitches");
            if (pitchArray != null) {
                for (int k = 0; k < pitchArray.size(); k++) {
                    pitches.add(integer(pitchArray.get(k), path + ".pitches[" + k + "]", 0));
                }
            }
            return new Note(start, length, velocity, pitches);
        }

        /**
         * An integer field; a missing field gives the fallback if there is one, otherwise an error
         * and the placeholder.
         */
        int integer(JsonObject o, String key, String path, Integer fallback, int placeholder) {
            JsonElement e = o.get(key);
            // Only an absent key counts as missing. A JSON null is present and is reported as not
            // a number.
            if (e == null) {
                if (fallback != null) {
                    return fallback;
                }
                error(path, "missing");
                return placeholder;
            }
            return integer(e, path, placeholder);
        }

        /**
         * A whole number. Full precision unless the literal is absurdly long — an overlong literal
         * is rejected whatever it says.
         */
        int integer(JsonElement e, String path, int placeholder) {
            if (!(e instanceof JsonPrimitive p) || !p.isNumber()) {
                error(path, "not a number");
                return placeholder;
            }
            // A parsed number keeps its literal text, so the length check and BigDecimal see the
            // digits as written.
            String literal = p.getAsString();
            // An int needs at most 11 characters (-2147483648). The 30 leave room for decimals and
            // exponents.
            if (literal.length() > MAX_NUMBER_CHARS) {
                error(path, "a number far outside the limits");
                return placeholder;
            }
            BigDecimal value;
            try {
                value = new BigDecimal(literal);
            } catch (NumberFormatException ex) {
                // Any literal BigDecimal refuses is reported like a non-number.
                error(path, "not a number");
                return placeholder;
            }
            // 120.0 is fine, 120.5 is not: a fraction in the file is a mistake to report.
            if (value.signum() != 0 && value.stripTrailingZeros().scale() > 0) {
                error(path, literal + " is not a whole number");
                return placeholder;
            }
            // For example, 3000000000 is whole but above Integer.MAX_VALUE, 2147483647.
            if (value.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) < 0
                    || value.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0) {
                error(path, literal + " is far outside the limits");
                return placeholder;
            }
            // Whole and within int range, so this cannot throw.
            return value.intValueExact();
        }

        /** A required string: missing reports an error, null is returned in its place. */
        String string(JsonObject o, String key, String path) {
            JsonElement e = o.get(key);
            if (e == null) {
                error(path, "missing");
                return null;
            }
            if (!(e instanceof JsonPrimitive p) || !p.isString()) {
                error(path, "not a string");
                return null;
            }
            return p.getAsString();
        }

        /**
         * A text field cleaned to its limit; a missing field gives the fallback if there is one.
         * Fields changed by cleaning are recorded as cleaned.
         */
        String text(JsonObject o, String key, String path, String fallback, int max) {
            // Only an absent field takes the fallback, and the fallback is not cleaned. An
            // explicit JSON null is present: it reaches string() and is reported as not a string.
            if (fallback != null && o.get(key) == null) {
                return fallback;
            }
            String raw = string(o, key, path);
            if (raw == null) {
                return null;
            }
            String clean = SongText.clean(raw, max);
            if (!clean.equals(raw)) {
                cleaned.add(path);
            }
            return clean;
        }

        /** A required list. */
        JsonArray array(JsonObject o, String key, String path) {
            JsonElement e = o.get(key);
            if (e == null) {
                error(path, "missing");
                return null;
            }
            if (!e.isJsonArray()) {
                error(path, "not a list");
                return null;
            }
            return e.getAsJsonArray();
        }

        /** The bar count of the first track's sequence, so a file without one keeps its length. */
        static int guessBars(JsonObject o) {
            if (o.get("tracks") instanceof JsonArray tracks && !tracks.isEmpty()
                    && tracks.get(0) instanceof JsonObject first
                    && first.get("sequence") instanceof JsonArray seq) {
                // Clamped to 1..MAX_BARS: an empty sequence gives 1, a 200-entry one gives 128.
                return Math.max(SongLimits.MIN_BARS, Math.min(seq.size(), SongLimits.MAX_BARS));
            }
            return 1;
        }

        void error(String path, String message) {
            errors.add(path + ": " + message);
            errorPaths.add(path);
        }

        /** A range problem is subsumed by a read/type error at the same path or below it. */
        boolean coveredByError(String problem) {
            // Range problems are taken as "path: message"; one without that separator is matched
            // whole.
            int colon = problem.indexOf(": ");
            String path = colon < 0 ? problem : problem.substring(0, colon);
            for (String errorPath : errorPaths) {
                // The separator after the error path matters: an error at tracks[1] covers
                // tracks[1].volume, but not tracks[10].volume.
                if (path.equals(errorPath) || path.startsWith(errorPath + ".")
                        || path.startsWith(errorPath + "[")) {
                    return true;
                }
            }
            return false;
        }

        JsonResult fail(String error) {
            return JsonResult.failure(DecodeResult.Reason.MALFORMED, List.of(error), List.of());
        }

        static String firstLine(String message) {
            // A parser exception without a message still gives a readable problem.
            if (message == null) {
                return "syntax error";
            }
            int newline = message.indexOf('\n');
            String line = newline < 0 ? message : message.substring(0, newline);
            return line.length() > 80 ? line.substring(0, 80) : line;
        }
    }
}
