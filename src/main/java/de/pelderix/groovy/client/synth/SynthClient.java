package de.pelderix.groovy.client.synth;

import de.pelderix.groovy.synth.SynthRegistry;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class SynthClient {
  private SynthClient() {}

  public static void init(IEventBus modBus) {
    // Screens register on the mod bus, while logout is a game event on the NeoForge bus.
    modBus.addListener(SynthClient::registerScreens);
    // Opened editors outlive their menu — what another server once stood behind a key must not survive into the next world.
    NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, __ -> EditorSessions.clear());
  }

  private static void registerScreens(RegisterMenuScreensEvent event) {
    // Every synthesizer menu the client opens gets a fresh SynthesizerScreen.
    event.register(SynthRegistry.SYNTHESIZER_MENU.get(),
        (menu, inventory, title) -> new SynthesizerScreen(menu, inventory, title));
  }
}
