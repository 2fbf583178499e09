package de.pelderix.groovy.live;

/**
 * Why a performance is going on or not, coming from the server. The ordinal is
 * on the wire, so the order is not to be changed.
 */
public enum LiveStatus {
    /** On the air. The only status that carries on. */
    LIVE(null),
    /** Off the air: stopped or logged off. */
    ENDED(LiveText.ENDED),
    /** No station within the live range. */
    NO_STATION(LiveText.NO_STATION),
    /** The station already has as many performers as configured. */
    BAND_FULL(LiveText.BAND_FULL),
    /** Someone else plays this synthesizer right now. */
    TAKEN(LiveText.TAKEN),
    /** Left the synthesizer or out of range. */
    TOO_FAR(LiveText.TOO_FAR),
    /** The station went off the air or was broken. */
    OFF_AIR(LiveText.OFF_AIR),
    /** Switched off in the config. */
    DISABLED(LiveText.DISABLED);

    /** A translation key; the common side does not know Component. */
    private final String langKey;

    LiveStatus(String langKey) {
        this.langKey = langKey;
    }

    /**
     * Null for LIVE, which has no text, so callers must handle it.
     */
    public String langKey() {
        return langKey;
    }

    /** An ordinal, clamped: a newer server must not break an old client. */
    public static LiveStatus byOrdinal(int ordinal) {
        LiveStatus[] all = values();
        // Any ordinal outside the table, negative or from a newer server, reads as ENDED. With
        // eight statuses, 8 gives ENDED.
        return ordinal < 0 || ordinal >= all.length ? ENDED : all[ordinal];
    }
}
