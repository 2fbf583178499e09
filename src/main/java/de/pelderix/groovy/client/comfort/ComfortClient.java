/*
 * Registers a renderer for the comfort seat entity on the mod event bus, using a renderer that
 * draws nothing.
 */
package de.pelderix.groovy.client.comfort;

import de.pelderix.groovy.comfort.ComfortRegistry;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client side of the comfort blocks: the seat is tracked by clients, so it needs a renderer. */
public final class ComfortClient {
    private ComfortClient() {}

    /**
     * The listener only takes effect if this runs before the renderer registration event is posted
     * on modBus.
     */
    public static void init(IEventBus modBus) {
        // The seat is invisible, so its renderer draws nothing.
        modBus.addListener(EntityRenderersEvent.RegisterRenderers.class,
                e -> e.registerEntityRenderer(ComfortRegistry.SEAT.get(), NoopRenderer::new));
    }
}
