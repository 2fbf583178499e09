package de.pelderix.groovy.logic.song;

/**
 * Cleaning for the song's text fields.
 *
 * Runs of whitespace become single spaces between words, controls, the section sign and lone
 * surrogates are dropped, and the text is cut at the limit.
 */
public final class SongText {

    private SongText() {
    }

    /** The text as it is kept: separators become single spaces, everything else before the limit. */
    public static String clean(String text, int maxCodePoints) {
        // Null, or a limit of 0 or less, gives the empty string.
        if (text == null || maxCodePoints <= 0) {
            return "";
        }
        // A code point takes at most two chars, hence twice the limit.
        StringBuilder out = new StringBuilder(Math.min(text.length(), maxCodePoints * 2));
        int kept = 0;
        // A separator slot becomes one space between the words around it, never a leading space,
        // and never one more character after the limit.
        boolean pendingSpace = false;
        for (int i = 0; i < text.length() && kept < maxCodePoints; ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            // Whitespace is tested before the control check, so tab and newline, both controls,
            // become separators: "a\tb" gives "a b", not "ab".
            if (isSpace(cp)) {
                pendingSpace = kept > 0;
                continue;
            }
            // Controls, the section sign and lone surrogates are dropped.
            if (Character.isISOControl(cp) || cp == 0xA7 || Character.getType(cp) == Character.SURROGATE) {
                continue;
            }
            if (pendingSpace) {
                pendingSpace = false;
                out.append(' ');
                // The space counts toward the limit. If it fills the limit, the loop stops and the
                // trim below removes it. With a limit of 5, "abcd efg" gives "abcd".
                if (++kept == maxCodePoints) {
                    break;
                }
            }
            out.appendCodePoint(cp);
            kept++;
        }
        // No trailing space survives.
        int end = out.length();
        while (end > 0 && out.charAt(end - 1) == ' ') {
            end--;
        }
        out.setLength(end);
        return out.toString();
    }

    /**
     * Whether {@link #clean} would drop something other than whitespace: dropped characters or text
     * beyond the limit.
     */
    public static boolean losesCharacters(String text, int maxCodePoints) {
        // The field-normal layout (one separator between words, no edge spaces) is what clean()
        // produces too; comparing whole strings here would flag every blank and edge-space field.
        if (text == null) {
            return false;
        }
        StringBuilder spaced = new StringBuilder(text.length());
        boolean pending = false;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (isSpace(cp)) {
                pending = !spaced.isEmpty();
                continue;
            }
            if (pending) {
                spaced.append(' ');
            }
            pending = false;
            spaced.appendCodePoint(cp);
        }
        return !clean(text, maxCodePoints).contentEquals(spaced);
    }

    /** Whether a text survives {@link #clean} unchanged and is within the limit. */
    public static boolean isClean(String text, int maxCodePoints) {
        return text != null && text.equals(clean(text, maxCodePoints));
    }

    private static boolean isSpace(int cp) {
        // isWhitespace misses no-break spaces and isSpaceChar misses tab and newline; together
        // they catch both.
        return Character.isWhitespace(cp) || Character.isSpaceChar(cp);
    }
}
