/*
 * Builds the common config spec at class load: a single content section of boolean switches, one
 * per piece of content, all defaulting to on. Each switch is a public field. ConfigCondition maps
 * its recipe flag names to these fields' get methods, so recipe conditions and the content gate
 * read the same values. The comment on each define is the text shown above that key in the config
 * file.
 */
package de.pelderix.groovy.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Common settings: which content loads. */
public final class CommonConfig {
    private CommonConfig() {
    }

    /**
     * Assigned at the end of the static block, after the content section is popped, so it holds
     * all fourteen switches.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Field names are upper case, toml keys are camelCase and ConfigCondition flags are
     * snake_case. A new switch also needs its entry in ConfigCondition's flag map, or
     * ConfigCondition.of rejects its name.
     */
    public static final ModConfigSpec.BooleanValue STATION;
    public static final ModConfigSpec.BooleanValue RADIO;
    public static final ModConfigSpec.BooleanValue SYNTHESIZER;
    public static final ModConfigSpec.BooleanValue ON_AIR_SIGN;
    public static final ModConfigSpec.BooleanValue BROADCAST_MICROPHONE;
    public static final ModConfigSpec.BooleanValue CASSETTE_RACK;
    public static final ModConfigSpec.BooleanValue MONITOR_SPEAKER;
    public static final ModConfigSpec.BooleanValue STUDIO_COUCH;
    public static final ModConfigSpec.BooleanValue COFFEE_MUG;
    public static final ModConfigSpec.BooleanValue ACOUSTIC_FOAM;
    public static final ModConfigSpec.BooleanValue STUDIO_RUG;
    public static final ModConfigSpec.BooleanValue DESK_LAMP;
    public static final ModConfigSpec.BooleanValue FLOOR_LAMP;
    public static final ModConfigSpec.BooleanValue POCKET_RADIO;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // push opens the content section so every key below is read as content.<key>; the pop
        // after the last switch closes it.
        b.comment("Which content loads. Off: its recipes don't load and it leaves the creative tab; blocks already placed stay.")
                .push("content");
        // Every define here passes true as the default, so any key left out of the file loads that
        // content.
        STATION = b
                .comment("The broadcast station and the antenna mast: their recipes, creative tab entries and JEI pages.")
                .define("station", true);
        RADIO = b.comment("The radio: its recipe, creative tab entry and JEI page.").define("radio",
                true);
        SYNTHESIZER = b
                .comment(
                        "The synthesizer: its recipe, its creative tab entry and its JEI page. Off: placed ones",
                        "stay but don't open, and songs can't be saved at them.")
                .define("synthesizer", true);
        ON_AIR_SIGN = b
                .comment("The ON AIR sign: its recipe, its creative tab entry and its JEI page. Off: placed ones stay dark.")
                .define("onAirSign", true);
        BROADCAST_MICROPHONE = b
                .comment(
                        "The broadcast microphone: its recipe, its creative tab entry and its JEI page. Off: placed",
                        "ones stay, their tally dark.")
                .define("broadcastMicrophone", true);
        CASSETTE_RACK = b
                .comment(
                        "The cassette rack: its recipe, its creative tab entry and its JEI page. Off: placed ones",
                        "stay and give their tapes back, but take no new ones.")
                .define("cassetteRack", true);
        MONITOR_SPEAKER = b
                .comment(
                        "The monitor speaker: its recipe, its creative tab entry and its JEI page. Off: placed ones",
                        "stay, but their cones stand still.")
                .define("monitorSpeaker", true);
        STUDIO_COUCH = b
                .comment(
                        "The studio couch: its recipe, creative tab entry and JEI page. Off: placed couches stay",
                        "but nobody can sit on them.")
                .define("studioCouch", true);
        COFFEE_MUG = b
                .comment(
                        "The coffee mug: its recipe, creative tab entry and JEI page. Off: placed mugs stay but don't steam.")
                .define("coffeeMug", true);
        // One switch covers all three foam variants, unlike the one-per-block switches around it.
        ACOUSTIC_FOAM = b
                .comment("The three acoustic foams: their recipes, creative tab entries and JEI pages.")
                .define("acousticFoam", true);
        STUDIO_RUG = b.comment("The studio rug: its recipe, creative tab entry and JEI page.")
                .define("studioRug", true);
        DESK_LAMP = b
                .comment(
                        "The desk lamp: its recipe, creative tab entry and JEI page. Off: placed ones stay but don't switch.")
                .define("deskLamp", true);
        FLOOR_LAMP = b
                .comment(
                        "The floor lamp: its recipe, creative tab entry and JEI page. Off: placed ones stay but don't switch.")
                .define("floorLamp", true);
        POCKET_RADIO = b
                .comment(
                        "The pocket radio: its recipe, creative tab entry and JEI page. Off: pocket radios players",
                        "already have stay silent and don't switch on.")
                .define("pocketRadio", true);
        // Must run before build so that the content section is closed when the spec is fixed.
        b.pop();

        SPEC = b.build();
    }
}
