/*
 * Adds the admin "songs" branch for listing and deleting the recordings stored for given players.
 * Both commands resolve the player argument to game profiles, look each one up in the server's
 * song library and add the per-player counts into the command's result. list shows a header and up
 * to CHAT_LIST songs per player in the chat while logging all of them. prune only reports counts
 * unless "confirm" follows the player; a failure for one player is reported and the loop moves on
 * to the next.
 */
package de.pelderix.groovy.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongId;
import de.pelderix.groovy.song.SongLibrary;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.commands.arguments.GameProfileArgument;

/**
 * The admin tools into other people's collections: {@code /groovy songs list <player>} and
 * {@code prune <player>}.
 */
final class SongCommands {
    private SongCommands() { }

    /** {@code /groovy songs ...}: the admin branch next to {@code diagnose}. */
    static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Without the trailing "confirm" literal, prune runs as a dry run; the permission check
        // sits on the root literal this node is attached to.
        return Commands.literal("songs")
                .then(Commands.literal("list")
                        .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                .executes(c -> list(c.getSource(), profiles(c)))))
                .then(Commands.literal("prune")
                        .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                .executes(c -> prune(c.getSource(), profiles(c), false))
                                .then(Commands.literal("confirm")
                                        .executes(c -> prune(c.getSource(), profiles(c), true)))));
    }

    private static Collection<GameProfile> profiles(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        // The argument can match several profiles, so every command loops over a collection.
        return GameProfileArgument.getGameProfiles(c, "player");
    }

    /**
     * Every recording in each player's collection, with the count against the cap, in the chat
     * and the log.
     */
    static int list(CommandSourceStack source, Collection<GameProfile> players) {
        SongLibrary library = SongLibrary.of(source.getServer());
        int total = 0;
        for (GameProfile player : players) {
            // total adds up the songs of all players and becomes the command's result.
            List<SongId> songs = library.songsOf(player.getId());
            total += songs.size();
            int cap = SongLibrary.maxPerPlayer();
            // A cap above zero picks the header that shows the count against the cap; zero or less
            // picks the uncapped header.
            Component header = cap > 0
                    ? Component.translatable("commands.groovy.songs.list.header",
                        player.getName(), songs.size(), cap)
                    : Component.translatable("commands.groovy.songs.list.header_uncapped",
                        player.getName(), songs.size());
            source.sendSuccess(() -> header, false);
            Groovy.LOGGER.info("[songs] {}", header.getString());
            // The chat shows the first few songs, the log all of them.
            for (int i = 0; i < songs.size(); i++) {
                SongId id = songs.get(i);
                // An empty result marks a file that could not be read; it is still listed, with
                // the unreadable text.
                Optional<Song> song = library.get(id);
                // Unreadable files are listed too, highlighted in the chat.
                Component line = song.map(s -> Component.translatable("commands.groovy.songs.list.song",
                                id.hex(),
                                s.title().isEmpty() ? Component.translatable("item.groovy.tape.untitled")
                                        : Component.literal(s.title()),
                                s.bars(), s.tempo()))
                        .orElseGet(() -> Component.translatable("commands.groovy.songs.list.unreadable", id.hex()));
                Groovy.LOGGER.info("[songs]   {}", line.getString());
                // With 20 songs the chat shows the first 12 followed by a "more" line for 8, while
                // the log gets all 20.
                if (i < PackCheck.CHAT_LIST) {
                    source.sendSuccess(() -> line.copy()
                            .withStyle(song.isPresent() ? ChatFormatting.GRAY : ChatFormatting.YELLOW), false);
                }
            }
            if (songs.size() > PackCheck.CHAT_LIST) {
                int more = songs.size() - PackCheck.CHAT_LIST;
                source.sendSuccess(() -> Component.translatable(
                        "commands.groovy.songs.list.more", more), false);
            }
        }
        return total;
    }

    /**
     * Deletes all songs of each player.
     *
     * <p>With {@code confirmed} false it only reports how many songs would go.
     */
    static int prune(CommandSourceStack source, Collection<GameProfile> players, boolean confirmed) {
        SongLibrary library = SongLibrary.of(source.getServer());
        int total = 0;
        for (GameProfile player : players) {
            // The dry run deletes nothing; total then holds how many songs would go.
            if (!confirmed) {
                int count = library.songsOf(player.getId()).size();
                total += count;
                source.sendSuccess(() -> Component.translatable(
                        "commands.groovy.songs.prune.ask", count, player.getName())
                        .withStyle(ChatFormatting.YELLOW), false);
                continue;
            }
            try {
                int removed = library.prune(player.getId());
                total += removed;
                // The log names who pruned whose songs.
                Groovy.LOGGER.info("[songs] {} pruned {} songs by {} ({})", source.getTextName(),
                        removed, player.getName(), player.getId());
                // Passing true also sends the feedback to other operators, besides the log line
                // above.
                source.sendSuccess(() -> Component.translatable("commands.groovy.songs.prune.done",
                        removed, player.getName()), true);
            } catch (IOException e) {
                Groovy.LOGGER.error("[songs] Couldn't prune the songs of {}", player.getName(), e);
                source.sendFailure(Component.translatable(
                        "commands.groovy.songs.prune.failed", player.getName()));
            }
        }
        return total;
    }
}
