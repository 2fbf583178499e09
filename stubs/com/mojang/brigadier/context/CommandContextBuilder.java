// Stand-in for brigadier's CommandContextBuilder, which is not served here: what parsing has gathered so far.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final S source;
    private final Map<String, Object> arguments;
    private Command<S> command;

    public CommandContextBuilder(S source) {
        this(source, new LinkedHashMap<>(), null);
    }

    private CommandContextBuilder(S source, Map<String, Object> arguments, Command<S> command) {
        this.source = source;
        this.arguments = arguments;
        this.command = command;
    }

    public S getSource() {
        return source;
    }

    public Command<S> getCommand() {
        return command;
    }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    public CommandContextBuilder<S> withArgument(String name, Object value) {
        arguments.put(name, value);
        return this;
    }

    public CommandContextBuilder<S> copy() {
        return new CommandContextBuilder<>(source, new LinkedHashMap<>(arguments), command);
    }

    /**
     * Brigadier's build takes the input string and its context also carries the command; here
     * neither is passed, only the source and arguments.
     */
    public CommandContext<S> build() {
        return new CommandContext<>(source, arguments);
    }
}
