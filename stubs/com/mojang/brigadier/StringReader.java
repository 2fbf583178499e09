// Stand-in for brigadier's StringReader, which is not served here: a cursor over a typed command line.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader implements ImmutableStringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public StringReader(StringReader other) {
        this.string = other.string;
        this.cursor = other.cursor;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    @Override
    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    /** The characters up to the next space or the end. */
    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && peek() != ' ') {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    public float readFloat() throws CommandSyntaxException {
        int start = cursor;
        // Takes the whole word up to a space, so Float.parseFloat also accepts forms like NaN or
        // 1e5. Brigadier reads only digits, dots and minus signs.
        String word = readUnquotedString();
        try {
            return Float.parseFloat(word);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error("Expected a number, found '" + word + "'");
        }
    }

    /** A syntax error at the cursor, quoting the line up to it. */
    public CommandSyntaxException error(String message) {
        // Quotes the whole line up to the cursor; brigadier shows at most the last ten characters,
        // after an ellipsis.
        return new CommandSyntaxException(message + " at position " + cursor + ": "
                + string.substring(0, cursor) + "<--[HERE]");
    }
}
