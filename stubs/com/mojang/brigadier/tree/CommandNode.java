// Stand-in for brigadier's CommandNode, which is not served here: one word of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    /** {@code type} is null for a literal, which matches its name. */
    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
    }

    public Command<S> getCommand() {
        return command;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public void addChild(CommandNode<S> child) {
        // A child whose name is already present replaces the old one here. Brigadier instead
        // merges the new child's command and children into the existing node.
        children.put(child.name, child);
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /** Reads this node's word: false if a literal does not match, an exception if an argument will not read. */
    public boolean parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException {
        if (type == null) {
            int start = reader.getCursor();
            if (reader.readUnquotedString().equals(name)) {
                return true;
            }
            reader.setCursor(start);
            return false;
        }
        Object value = type.parse(reader);
        if (reader.canRead() && reader.peek() != ' ') {
            throw reader.error("Expected whitespace to end one argument");
        }
        context.withArgument(name, value);
        return true;
    }
}
