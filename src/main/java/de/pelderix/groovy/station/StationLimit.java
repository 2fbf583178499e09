package de.pelderix.groovy.station;

import de.pelderix.groovy.config.ServerConfig;
import de.pelderix.groovy.logic.station.StationCap;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Caps how many stations one player may own, across all levels; {@code 0} in config means no
 * cap at all.
 */
public final class StationLimit {

    private StationLimit() {}

    /**
     * The configured ceiling; {@code 0} when the rule is off — also the answer while the spec
     * is not loaded yet.
     */
    public static int cap() {
        // Reading the value before the spec loads would fail, so the rule stays off until then.
        return ServerConfig.SPEC.isLoaded() ? ServerConfig.STATION_MAX_PER_PLAYER.get() : 0;
    }

    /**
     * The message refusing {@code player} another station, or empty when allowed; missing and
     * fake players are never refused.
     */
    public static Optional<Component> refusal(@Nullable Player player) {
        // Client-side levels and fake players skip the check entirely.
        if (player == null || player instanceof FakePlayer
                || !(player.level() instanceof ServerLevel server)) {
            return Optional.empty();
        }
        final int cap = cap();
        // With the rule off, the count across all levels is never computed.
        if (cap <= 0) return Optional.empty();
        final int owned = StationIndex.ownedBy(server.getServer(), player.getUUID());
        // Whether permission level 2 lifts the cap is decided by StationCap.
        if (StationCap.allows(owned, cap, player.hasPermissions(2))) return Optional.empty();
        return Optional.of(Component.translatable("message.groovy.station.limit", cap));
    }
}
