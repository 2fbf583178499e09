// Stand-in for Minecraft's GameProfileArgument, which is not served here: a player named by an online player's
// name or by UUID.
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    public static GameProfileArgument gameProfile() {
        return new GameProfileArgument();
    }

    public static Collection<GameProfile> getGameProfiles(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, Result.class).getNames(context.getSource());
    }

    @Override
    public Result parse(StringReader reader) throws CommandSyntaxException {
        // Only a bare word is read here, while Minecraft's argument also accepts entity selectors
        // such as @a.
        String name = reader.readUnquotedString();
        if (name.isEmpty()) {
            throw reader.error("Expected a player");
        }
        return source -> {
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                if (player.getGameProfile().getName().equalsIgnoreCase(name)) {
                    return List.of(player.getGameProfile());
                }
            }
            try {
                return List.of(new GameProfile(UUID.fromString(name), name));
            } catch (IllegalArgumentException e) {
                throw new CommandSyntaxException("Unknown player: " + name);
            }
        };
    }

    @FunctionalInterface
    public interface Result {
        Collection<GameProfile> getNames(CommandSourceStack source) throws CommandSyntaxException;
    }
}
