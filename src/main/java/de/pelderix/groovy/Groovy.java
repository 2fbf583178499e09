/*
 * Mod entry point: the constructor runs once at load, carrying over config files, registering the
 * common and server config specs, then wiring registries, data generation, commands and networking
 * onto the mod bus and the NeoForge game bus. Static server-side caches in the song, demo-tape,
 * network, broadcast and live-session classes outlive a single world, so the server-stopping hook
 * empties them all.
 */
package de.pelderix.groovy;

import com.mojang.logging.LogUtils;

import de.pelderix.groovy.broadcast.BroadcastRegistry;
import de.pelderix.groovy.command.GroovyCommand;
import de.pelderix.groovy.compat.Compat;
import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.config.ConfigCarryOver;
import de.pelderix.groovy.config.ServerConfig;
import de.pelderix.groovy.datagen.GroovyDataGen;
import de.pelderix.groovy.gametest.GameTestClock;
import de.pelderix.groovy.live.LiveSessions;
import de.pelderix.groovy.net.SongNetwork;
import de.pelderix.groovy.registry.ModRegistry;
import de.pelderix.groovy.song.DemoTapes;
import de.pelderix.groovy.song.SongLibrary;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;

/** The mod component: registers common content and server hooks. */
@Mod(Groovy.MOD_ID)
public final class Groovy {

    public static final String MOD_ID = "groovy";
    public static final Logger LOGGER = LogUtils.getLogger();

    public Groovy(IEventBus modBus, ModContainer container) {
        // Carry over old config files before the configs register
        ConfigCarryOver.run(FMLPaths.CONFIGDIR.get(),
                "groovy-common.toml", "groovy-server.toml", ServerConfig.SPEC);

        // A SERVER-type config is only loaded once a server starts, which is why code such as
        // BroadcastSettings checks whether the spec is loaded and falls back to defaults.
        container.registerConfig(ModConfig.Type.COMMON, CommonConfig.SPEC);
        container.registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC);

        // Deferred registers must be attached to the mod bus here, before registry events fire;
        // attaching later would leave their entries unregistered.
        ModRegistry.register(modBus);
        modBus.addListener(GroovyDataGen::gather);
        NeoForge.EVENT_BUS.addListener(Groovy::onServerStopping);
        NeoForge.EVENT_BUS.addListener(GroovyCommand::register);
        NeoForge.EVENT_BUS.addListener(GameTestClock::onServerStarted);

        Compat.init(modBus);
        SongNetwork.init(modBus);
        // DemoTapes hooks three game events: adding a resource reload listener, server start, and
        // datapack sync to clients.
        NeoForge.EVENT_BUS.addListener(DemoTapes::onAddReloadListeners);
        NeoForge.EVENT_BUS.addListener(DemoTapes::onServerStarted);
        NeoForge.EVENT_BUS.addListener(DemoTapes::onDatapackSync);
    }

    /** Drop world/server caches when the server stops. */
    private static void onServerStopping(ServerStoppingEvent event) {
        // Clearing on stop keeps a later world in the same game session from seeing entries left
        // by the previous one.
        SongLibrary.clearAll();
        DemoTapes.clear();
        SongNetwork.clearAll();
        BroadcastRegistry.clearAll();
        LiveSessions.clear();
    }

    /**
     * Example: id("radio") gives the resource location groovy:radio.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
