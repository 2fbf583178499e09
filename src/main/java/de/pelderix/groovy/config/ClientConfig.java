/*
 * Builds the client config spec at class load: one broadcasts section with an on/off switch, a cap
 * on how many radios sound at once, and a static hiss volume.
 */
package de.pelderix.groovy.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client settings. Broadcasts: what radios and the synthesizer play. */
public final class ClientConfig {
    private ClientConfig() {
    }

    /**
     * Assigned last, once all three values are defined and the section is popped.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue BROADCASTS_ENABLED;
    public static final ModConfigSpec.IntValue MAX_RADIOS;
    public static final ModConfigSpec.DoubleValue STATIC_VOLUME;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // push opens the "broadcasts" section so that the keys below are read under it; the pop
        // further down closes it before build.
        b.comment("What you hear from radios, pocket radios and the synthesizer. Their volume is the",
                "Jukebox/Note Blocks slider.").push("broadcasts");

        BROADCASTS_ENABLED = b
                .comment("Off: radios, pocket radios and the synthesizer preview stay silent.")
                .translation("groovy.configuration.broadcasts.enabled")
                .define("enabled", true);

        MAX_RADIOS = b
                .comment("At most this many radios sound at once, the nearest first. Each takes one of the",
                        "game's 5 to 8 streaming sound channels, which music and jukeboxes share. The synthesizer",
                        "preview always plays and counts as one.")
                .defineInRange("maxRadios", 4, 0, 8);

        STATIC_VOLUME = b
                .comment("How loud a switched-on radio or pocket radio hisses when no station is on its frequency, 0 to 1.",
                        "1 is as loud as the static at the very edge of a station's range; 0 is silent and frees the",
                        "radio's sound channel. Each hissing radio counts against maxRadios, after the ones playing music.")
                .defineInRange("staticVolume", 0.25, 0.0, 1.0);

        b.pop();
        SPEC = b.build();
    }
}
