package de.pelderix.groovy.logic.station;

/**
 * Station admission: a place-action proceeds only when the owned-station count is below the
 * configured per-player maximum, or the player is exempt. A maximum of zero or less means no cap.
 */
public final class StationCap {
    private StationCap() {}

    /** True when the place-action creating a new station may proceed. */
    public static boolean allows(int owned, int cap, boolean exempt) {
        if (exempt) return true;
        // A negative owned count counts as zero. Example: owned 3 with cap 3 is refused, while cap
        // 0 admits any count.
        return Math.max(0, owned) < cap || cap <= 0;
    }
}
