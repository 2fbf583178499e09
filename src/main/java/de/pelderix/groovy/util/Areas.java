/*
 * Tells whether a square area around a block is loaded enough for entities to tick, by sampling a
 * grid of positions at the center's height and stopping at the first one that is not ticking.
 */
package de.pelderix.groovy.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class Areas {
    private Areas() { }

    /**
     * True when every position sampled across the square around center (every 16 blocks, plus
     * the four corners) is entity-ticking.
     */
    public static boolean entitiesLoaded(final ServerLevel level, final BlockPos center, final int radius) {
        // Samples start at -radius and step 16 blocks, so +radius is reached only when 2 × radius
        // is a multiple of 16; with radius 20, x takes -20, -4 and 12.
        for (int x = -radius; x <= radius; x += 16) {
            for (int z = -radius; z <= radius; z += 16) {
                if (!level.isPositionEntityTicking(center.offset(x, 0, z))) {
                    return false;
                }
            }
        }
        // The explicit corners cover the far edges that the stepped grid can miss, as in the
        // radius-20 case.
        return level.isPositionEntityTicking(center.offset(radius, 0, radius))
                && level.isPositionEntityTicking(center.offset(-radius, 0, -radius))
                && level.isPositionEntityTicking(center.offset(radius, 0, -radius))
                && level.isPositionEntityTicking(center.offset(-radius, 0, radius));
    }
}
