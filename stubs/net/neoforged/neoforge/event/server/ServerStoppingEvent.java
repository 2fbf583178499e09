// Stand-in for NeoForge's ServerStoppingEvent, which is not served here: the server is stopping.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

/**
 * Unlike NeoForge's event, this stub carries no server.
 */
public class ServerStoppingEvent extends Event {
}
