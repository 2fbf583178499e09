package de.pelderix.groovy.client.audio;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.context.CommandContext;

import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongId;
import de.pelderix.groovy.logic.synth.DemoSongs;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Debug commands for the client broadcast path ({@code /groovyclient ...}):
 * they play demo songs through the client broadcast audio.
 *
 * <p>Every playing subcommand refuses while client audio is disabled.
 */
final class AudioCommand {
    private AudioCommand() {}

    /** The one broadcast every radio debug command plays into. */
    static final BroadcastKey DEMO_RADIO = new BroadcastKey("demo:radio");

    /**
     * The demo radio's position and start tick. Static so
     * {@code /groovyclient signal} can change the level on the existing source.
     */
    private static Vec3 radioAt;
    /**
     * Kept with radioAt. signal replays from this start tick, so only the level changes, not the
     * song position.
     */
    private static long radioStart;

    static void register(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("groovyclient")
            .then(Commands.literal("demo")
                .executes(ctx -> demo(ctx.getSource())))
            .then(Commands.literal("radio")
                .executes(ctx -> radio(ctx.getSource(), 1f))
                .then(Commands.argument("signal", FloatArgumentType.floatArg(0f, 1f))
                    .executes(ctx -> radio(ctx.getSource(), signal(ctx)))))
            // Change the signal level of the demo radio in place.
            .then(Commands.literal("signal")
                .then(Commands.argument("signal", FloatArgumentType.floatArg(0f, 1f))
                    .executes(ctx -> signal(ctx.getSource(), signal(ctx)))))
            .then(Commands.literal("stop")
                .executes(ctx -> stop(ctx.getSource()))));
    }

    private static float signal(CommandContext<CommandSourceStack> ctx) {
        return FloatArgumentType.getFloat(ctx, "signal");
    }

    /** True if audio is off, having told the player why; gates every playing subcommand. */
    private static boolean disabled(CommandSourceStack source) {
        if (GroovyAudio.enabled()) return false;
        source.sendFailure(Component.translatable("commands.groovy.client.disabled"));
        return true;
    }

    /** Preview a demo song at the listener from its start. */
    private static int demo(CommandSourceStack source) {
        // Returning 0 reports failure to the dispatcher. 1 reports success.
        if (disabled(source)) return 0;
        Song song = DemoSongs.nightDrive();
        BroadcastAudio.get().preview(song, 0);
        source.sendSuccess(
            () -> Component.translatable("commands.groovy.client.demo", song.title()), false);
        return 1;
    }

    /**
     * Play a song from the player's current position at the given signal
     * (0–1, default 1). The position and start tick are remembered so
     * {@link #signal} can later change the level on the same source.
     */
    private static int radio(CommandSourceStack source, float signal) {
        if (disabled(source)) return 0;
        ClientLevel level = Minecraft.getInstance().level;
        // No level means failure with no message. radioAt stays as it was.
        if (level == null) return 0;
        radioAt = source.getPosition();
        radioStart = level.getGameTime();
        return playRadio(source, signal, "commands.groovy.client.radio");
    }

    /**
     * Change the signal level of the currently playing demo radio: plays the
     * same broadcast key again at the remembered position and start. Requires
     * a prior {@code radio}.
     */
    private static int signal(CommandSourceStack source, float signal) {
        if (disabled(source)) return 0;
        // radioAt is null until a radio command succeeds, and again after stop.
        if (radioAt == null) {
            source.sendFailure(Component.translatable("commands.groovy.client.no_radio"));
            return 0;
        }
        return playRadio(source, signal, "commands.groovy.client.signal");
    }

    /** Play the demo radio song at the remembered position/start and the given level. */
    private static int playRadio(CommandSourceStack source, float signal, String message) {
        Song song = DemoSongs.lastCall();
        // Always the same DEMO_RADIO key, so a repeat play replaces the same broadcast.
        BroadcastAudio.get().play(DEMO_RADIO, SongId.of(song), song, radioStart, new BroadcastSource.At(radioAt), signal);
        // Locale.ROOT keeps a dot as the decimal mark, e.g. signal 0.5 becomes "0.50".
        String pos = String.format(Locale.ROOT, "%.0f %.0f %.0f",
            radioAt.x, radioAt.y, radioAt.z);
        source.sendSuccess(
            () -> Component.translatable(message, song.title(), pos,
                String.format(Locale.ROOT, "%.2f", signal)), false);
        return 1;
    }

    /**
     * Not gated by disabled(). It stops every broadcast, not only the demo radio.
     */
    private static int stop(CommandSourceStack source) {
        BroadcastAudio.get().stopAll();
        radioAt = null;
        source.sendSuccess(() -> Component.translatable("commands.groovy.client.stop"), false);
        return 1;
    }
}
