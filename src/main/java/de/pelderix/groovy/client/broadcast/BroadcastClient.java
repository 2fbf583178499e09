/*
 * Wires up the client side of broadcasting. init hooks screen registration and item-property setup
 * onto the mod bus. It routes station state from the network to ClientBroadcasts on the client
 * thread, and it clears remembered broadcasts on logout.
 */
package de.pelderix.groovy.client.broadcast;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.broadcast.BroadcastNet;
import de.pelderix.groovy.broadcast.BroadcastRegistry;
import de.pelderix.groovy.client.screen.RadioScreen;
import de.pelderix.groovy.client.screen.StationScreen;
import de.pelderix.groovy.radio.PocketRadioItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.item.ItemProperties;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client-only registration: the station/radio screens, state handling &amp; the pocket radio's "on" item property. */
public final class BroadcastClient {

	private BroadcastClient() {}

	public static void init(IEventBus modBus) {
		modBus.addListener(BroadcastClient::registerScreens);
		// execute queues onState onto the client thread, because ClientBroadcasts keeps its state
		// in a plain HashMap that only that thread touches.
		BroadcastNet.setClientHandler(p ->
			// Handle received state on the client thread
			Minecraft.getInstance().execute(() -> ClientBroadcasts.onState(p)));
		// Forget the last world's broadcasts on logout
		NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> ClientBroadcasts.clear());
		// enqueueWork defers the registration to run on the main thread after setup. The "on"
		// property is 1 when the stack's radio state is on and 0 otherwise, so models can switch
		// on it.
		modBus.addListener(FMLClientSetupEvent.class, e -> e.enqueueWork(() ->
			ItemProperties.register(BroadcastRegistry.POCKET_RADIO.get(), Groovy.id("on"),
				(stack, level, entity, seed) -> PocketRadioItem.state(stack).on() ? 1.0f : 0.0f)
		));
	}

	private static void registerScreens(RegisterMenuScreensEvent event) {
		event.register(BroadcastRegistry.STATION_MENU.get(), (menu, inv, title) -> new StationScreen(menu, inv, title));
		event.register(BroadcastRegistry.RADIO_MENU.get(), (menu, inv, title) -> new RadioScreen(menu, inv, title));
	}
}
