/*
 * Builds the string keys that name client broadcasts: four fixed keys, plus per-position keys made
 * of a kind prefix and the block's coordinates. A record compares its string, so two calls to
 * radio with the same position give equal keys.
 */
package de.pelderix.groovy.client.audio;

import net.minecraft.core.BlockPos;

/**
 * Names one audible broadcast on the client, as {@code kind:detail}. A radio's songs and the live
 * notes heard at the same radio have different keys, so stopping one leaves the other.
 */
public record BroadcastKey(String value) {

    public static final BroadcastKey PREVIEW = new BroadcastKey("preview");
    public static final BroadcastKey POCKET = new BroadcastKey("pocket");
    public static final BroadcastKey LIVE_SELF = new BroadcastKey("live:self");
    public static final BroadcastKey LIVE_POCKET = new BroadcastKey("live:pocket");

    /** The songs of the placed radio at pos. */
    public static BroadcastKey radio(BlockPos pos) {
        return new BroadcastKey("radio:" + at(pos));
    }

    /** The live notes heard at the placed radio at pos. */
    public static BroadcastKey live(BlockPos pos) {
        return new BroadcastKey("live:" + at(pos));
    }

    private static String at(BlockPos pos) {
        // The coordinates are joined by commas, so (1, 64, -3) gives 1,64,-3 and radio then gives
        // radio:1,64,-3.
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }
}
