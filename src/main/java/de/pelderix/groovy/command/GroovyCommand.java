package de.pelderix.groovy.command;

import com.mojang.brigadier.CommandDispatcher;

import de.pelderix.groovy.Groovy;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Server-side diagnostics: {@code /groovy diagnose}. Prints the overview built by
 * {@link PackCheck} to the chat and the log.
 */
public final class GroovyCommand {
    private GroovyCommand() { }

    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * The tree: {@code diagnose} next to the song admin tools of {@link SongCommands}.
     */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The permission check on the root covers both diagnose and the songs branch, which have
        // no checks of their own.
        dispatcher.register(Commands.literal("groovy")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("diagnose").executes(c -> diagnose(c.getSource())))
                .then(SongCommands.node()));
    }

    private static int diagnose(CommandSourceStack source) {
        PackCheck check = PackCheck.of(source.getServer());
        for (PackCheck.Line row : check.lines) {
            String line = row.log().getString(); // the log gets the full lists
            if (row.warn()) {
                Groovy.LOGGER.warn("[diagnose] {}", line);
                // Styles a copy so that the row's stored chat component is left as it is.
                source.sendSuccess(() -> row.chat().copy().withStyle(ChatFormatting.YELLOW), false);
            } else {
                Groovy.LOGGER.info("[diagnose] {}", line);
                source.sendSuccess(row::chat, false);
            }
        }
        int warnings = check.warnings();
        source.sendSuccess(() -> Component.translatable("commands.groovy.diagnose.done", warnings), false);
        Groovy.LOGGER.info("[diagnose] {} warnings", warnings);
        // The command result is the warning count, so it is 0 when nothing was flagged.
        return warnings;
    }
}
