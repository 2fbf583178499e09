package de.pelderix.groovy.logic.importer;

/** What the importer recognized, with a display name for it. */
public enum SourceFormat {
    /**
     * The display name is for showing users. BEEPBOX_JSON and BEEPBOX_LINK share "BeepBox", so
     * compare constants to tell them apart.
     */
    GROOVY_SHARE_CODE("a share code"),
    GROOVY_JSON("Groovy JSON"),
    BEEPBOX_JSON("BeepBox"),
    BEEPBOX_LINK("BeepBox"),
    MIDI("MIDI"),
    UNKNOWN("an unknown format");

    private final String displayName;

    SourceFormat(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
