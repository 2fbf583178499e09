// Stand-in for NeoForge FML's IModBusEvent, which is not served here: the marker of mod-bus events.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
