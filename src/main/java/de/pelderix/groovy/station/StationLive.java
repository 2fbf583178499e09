package de.pelderix.groovy.station;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The seam through which a station reports whether it is live; listeners register here instead
 * of polling the blocks.
 */
public final class StationLive {

    private StationLive() {}

    /**
     * Listeners may register while fire is iterating; each fire walks a snapshot of the list.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void listen(Listener listener) {
        // No duplicate check: a listener added twice is called twice per report.
        LISTENERS.add(listener);
    }

    /** Called when a station's live state is reported. */
    @FunctionalInterface
    public interface Listener {
        void liveChanged(ServerLevel level, BlockPos pos, boolean live);
    }

    static void fire(ServerLevel level, BlockPos station, boolean live) {
        final var pos = station.immutable(); // the caller's BlockPos may be mutable
        for (var l : LISTENERS) {
            l.liveChanged(level, pos, live);
        }
    }
}
