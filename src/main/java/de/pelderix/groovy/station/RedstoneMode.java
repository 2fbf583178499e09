package de.pelderix.groovy.station;

import java.util.Locale;

/**
 * How a station's redstone signal gates its broadcast.
 */
public enum RedstoneMode {

    /** The signal is not consulted; the switch decides alone. */
    IGNORE,

    /** On the air while the signal is felt. */
    ON_WHILE_POWERED,

    /** On the air while the signal is gone. */
    OFF_WHILE_POWERED;

    /** Whether the station broadcasts, given the switch is already on. */
    public boolean allows(final boolean signal) {
        return switch (this) {
        case IGNORE -> true;
        case ON_WHILE_POWERED -> signal;
        case OFF_WHILE_POWERED -> !signal;
        };
    }

    /** The next mode, so a click cycles through all of them. */
    public RedstoneMode next() {
        final RedstoneMode[] all = values();
        // Wraps around at the end, so OFF_WHILE_POWERED is followed by IGNORE.
        return all[(ordinal() + 1) % all.length];
    }

    /**
     * The lowercase constant name, such as "on_while_powered", is what gets saved. Renaming a
     * constant makes old saves load as IGNORE.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String langKey() {
        return "screen.groovy.station.redstone." + id();
    }

    public static RedstoneMode byId(final String id) {
        for (final RedstoneMode mode : values())
            if (mode.id().equals(id))
                return mode;
        // Unknown, empty or old ids fall back to IGNORE rather than failing the load.
        return IGNORE;
    }

    /** The mode at the given ordinal, or {@link #IGNORE} when out of range. */
    public static RedstoneMode byOrdinal(final int ordinal) {
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : IGNORE;
    }
}
