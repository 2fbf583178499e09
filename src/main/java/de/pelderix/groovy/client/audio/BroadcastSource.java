package de.pelderix.groovy.client.audio;

import net.minecraft.world.phys.Vec3;

/**
 * Where a broadcast is heard from: a world position, or right at the listener.
 */
public sealed interface BroadcastSource permits BroadcastSource.At, BroadcastSource.Listener {

    /** A world position: heard with distance fade. */
    record At(Vec3 position) implements BroadcastSource {}

    /** Right where the listener stands: no distance fade. */
    record Listener() implements BroadcastSource {
    }

    /**
     * Shared instance. Listener has no fields, so all instances are equal anyway.
     */
    Listener LISTENER = new Listener();
}
