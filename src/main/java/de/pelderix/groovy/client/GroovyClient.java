/*
 * Sets up the client side of the mod when it loads on the physical client. It registers client
 * preferences with an in-game editing screen and adds two game-bus listeners: one that stops every
 * broadcast and clears the client song cache on leaving a server, and one that advances that cache
 * after each client tick. It then initialises the client subsystems, handing the mod event bus to
 * each one except the live client.
 */
package de.pelderix.groovy.client;

import de.pelderix.groovy.client.audio.BroadcastAudio;
import de.pelderix.groovy.client.audio.GroovyAudio;
import de.pelderix.groovy.client.broadcast.BroadcastClient;
import de.pelderix.groovy.client.comfort.ComfortClient;
import de.pelderix.groovy.client.live.LiveClient;
import de.pelderix.groovy.client.rack.RackClient;
import de.pelderix.groovy.client.song.ClientSongs;
import de.pelderix.groovy.client.synth.SynthClient;
import de.pelderix.groovy.config.ClientConfig;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client entry point. Only loads on the physical client, so it may reference
 * client-only code freely.
 */
@Mod(value = "groovy", dist = Dist.CLIENT)
public final class GroovyClient {
    public GroovyClient(IEventBus modBus, ModContainer container) {
        // Registered as a CLIENT config, so these values stay local to this client and are not
        // synced from a server.
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        // Client preferences are edited in-game.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        // Stop all broadcast audio and flush the song cache when leaving a server.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> {
            BroadcastAudio.get().stopAll();
            ClientSongs.clear();
        });
        // Fires after every client tick; nothing in this listener checks for a connection, so the
        // song cache ticks whether or not a server is joined.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> ClientSongs.tick());
        BroadcastClient.init(modBus);
        SynthClient.init(modBus);
        ComfortClient.init(modBus);
        GroovyAudio.init(modBus);
        LiveClient.init();
        RackClient.init(modBus);
    }
}
