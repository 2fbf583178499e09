// Stand-in for brigadier's CommandDispatcher, which is not served here: registers command trees, parses and runs lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Walks the tree along {@code command}; nodes whose requirement fails are not tried. */
    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), new CommandContextBuilder<>(source));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> context) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            StringReader reader = new StringReader(original);
            CommandContextBuilder<S> childContext = context.copy();
            try {
                if (!child.parse(reader, childContext)) {
                    continue;
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            childContext.withCommand(child.getCommand());
            ParseResults<S> result;
            if (reader.canRead()) {
                // Skips the next character without checking that it is a space, whereas brigadier
                // reports a missing argument separator as an error.
                reader.skip();
                result = parseNodes(child, reader, childContext);
            } else {
                result = new ParseResults<>(childContext, reader, Map.of());
            }
            if (best == null || score(result) < score(best)) {
                best = result;
            }
        }
        return best != null ? best : new ParseResults<>(context, original, errors);
    }

    /** Lower is better: all input read first, then no errors. */
    private int score(ParseResults<S> result) {
        return (result.getReader().canRead() ? 2 : 0) + (result.getExceptions().isEmpty() ? 0 : 1);
    }

    /** Parses and runs {@code command}, returning the command's result. */
    public int execute(String command, S source) throws CommandSyntaxException {
        ParseResults<S> parse = parse(command, source);
        StringReader reader = (StringReader) parse.getReader();
        // Throws the first collected error even when there are several, or when all input was
        // read. Brigadier throws a collected error only when it is the sole one and input is left
        // over; otherwise it reports an unknown command or argument.
        if (!parse.getExceptions().isEmpty()) {
            throw parse.getExceptions().values().iterator().next();
        }
        if (reader.canRead() || parse.getContext().getCommand() == null) {
            throw reader.error("Unknown or incomplete command");
        }
        return parse.getContext().getCommand().run(parse.getContext().build());
    }
}
