// Stand-in for brigadier's CommandSyntaxException, which is not served here: a command that will not parse or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
