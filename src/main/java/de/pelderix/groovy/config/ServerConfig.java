/*
 * Declares every server-side setting of the mod as a typed value handle and collects them into one
 * NeoForge spec, all inside a single static initializer. The builder is walked in order: a comment
 * and push open a named section, the values defined next land in it, and pop closes it before the
 * next section begins. SPEC is built last, after every handle exists, and it is what gets
 * registered; the other code reads the settings through the handles. `isId` is a standalone helper
 * that tests whether a value is a string that parses as a resource location.
 */
package de.pelderix.groovy.config;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * World settings kept by the server: songs, stations, masts, radios, live
 * mode, the ON AIR sign and coffee mugs.
 */
public final class ServerConfig {

    /**
     * Assigned last in the static block, from the same builder that defined every value below, so
     * the spec holds all of them.
     */
    public static final ModConfigSpec SPEC;

    /**
     * The default is 256, and the range 0 to 1,000,000 keeps stored values non-negative; 0 is the
     * setting that lifts the cap.
     */
    public static final ModConfigSpec.IntValue SONGS_MAX_PER_PLAYER;
    /**
     * The range runs from 0, no wait, to 1200 ticks, which is one minute; the default of 20 is one
     * second.
     */
    public static final ModConfigSpec.IntValue SONGS_SAVE_COOLDOWN_TICKS;
    public static final ModConfigSpec.BooleanValue DEMO_TAPES_IN_LOOT;

    /**
     * As a worked case, with the default 96 and no mast, a listener 48 blocks away gets a signal
     * of 1 - 48 / 96 = 0.5, and one at 96 blocks gets 0.
     */
    public static final ModConfigSpec.IntValue STATION_BASE_RANGE;
    public static final ModConfigSpec.BooleanValue STATION_BROADCAST_WHEN_UNLOADED;
    public static final ModConfigSpec.IntValue STATION_MAX_PER_PLAYER;
    public static final ModConfigSpec.IntValue MAST_RANGE_PER_SEGMENT;
    /**
     * With the defaults, a station with 3 segments reaches 96 + 3 * 32 = 192 blocks; setting this
     * to 0 makes masts add nothing.
     */
    public static final ModConfigSpec.IntValue MAST_MAX_SEGMENTS;
    /**
     * The server's notice radius is this value plus 8: 32 blocks at the default of 24, and at most
     * 136 at the cap of 128.
     */
    public static final ModConfigSpec.IntValue RADIO_HEARING_DISTANCE;

    public static final ModConfigSpec.BooleanValue LIVE_ENABLED;
    public static final ModConfigSpec.IntValue LIVE_STATION_RANGE;
    /**
     * The range of 2 to 40 ticks spans a tenth of a second to two seconds; the default of 10 is
     * half a second.
     */
    public static final ModConfigSpec.IntValue LIVE_DELAY_TICKS;
    public static final ModConfigSpec.IntValue LIVE_MAX_NOTES_PER_SECOND;
    public static final ModConfigSpec.IntValue LIVE_MAX_PERFORMERS;

    public static final ModConfigSpec.IntValue ON_AIR_LIVE_RADIUS;
    /**
     * The range of 10 to 200 ticks is half a second to ten seconds; the default of 40 is two
     * seconds between checks.
     */
    public static final ModConfigSpec.IntValue ON_AIR_LIVE_CHECK_TICKS;

    /**
     * The upper bound of 3600 seconds is one hour, and 0 turns steam off.
     */
    public static final ModConfigSpec.IntValue MUG_STEAM_SECONDS;

    private ServerConfig() {}

    static {
        // Because each push nests the following keys under a section, the key "maxPerPlayer" can
        // appear under both songs and station without clashing. Every push here is matched by a
        // pop before the next push.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.comment("The song library: every song saved in this world, stored once in data/groovy/songs.")
                .push("songs");
        SONGS_MAX_PER_PLAYER = b.comment(
                        "How many songs one player may add to this world's library. A song that is in the",
                        "library already never counts again. 0 is no cap. Operators list and prune with /groovy songs.")
                .defineInRange("maxPerPlayer", 256, 0, 1_000_000);
        SONGS_SAVE_COOLDOWN_TICKS = b.comment(
                        "Ticks a player waits between two saves at a synthesizer (20 ticks = 1 second).")
                .defineInRange("saveCooldownTicks", 20, 0, 1200);
        DEMO_TAPES_IN_LOOT = b.comment(
                        "Whether tapes of the demo songs turn up in village house, mineshaft and dungeon chests.",
                        "Off: no new ones; tapes found before keep playing. Which chests and how often is data:",
                        "data/groovy/loot_modifiers/demo_tapes.json.")
                .define("demoTapesInLoot", true);
        b.pop();

        b.comment("Broadcast stations: what a station reaches (docs/CONCEPT.md section 5).").push("station");
        STATION_BASE_RANGE = b.comment(
                        "How far a station reaches without a mast, in blocks. Signal is 1 - distance / range.")
                .defineInRange("baseRange", 96, 1, 4096);
        STATION_BROADCAST_WHEN_UNLOADED = b.comment(
                        "Whether a station keeps broadcasting while its chunk is unloaded.",
                        "Its playlist goes on by game time; its redstone state stays as it was. Off: only loaded stations are heard.")
                .define("broadcastWhenUnloaded", true);
        STATION_MAX_PER_PLAYER = b.comment(
                        "How many stations one player may own, in every dimension together. Checked when a",
                        "station is placed; stations placed before stay. 0 is no cap. Operators are exempt; creative mode is not.")
                .translation("groovy.configuration.station.maxPerPlayer")
                .defineInRange("maxPerPlayer", 0, 0, 10_000);
        b.pop();

        b.comment("Antenna masts, stacked straight on top of a station.").push("mast");
        MAST_RANGE_PER_SEGMENT = b.comment("Blocks of range each mast segment adds.")
                .defineInRange("rangePerSegment", 32, 0, 1024);
        MAST_MAX_SEGMENTS = b.comment(
                        "Segments that count; more add nothing. 8 segments of 32 on a base of 96 reach 352 blocks.")
                .defineInRange("maxSegments", 8, 0, 64);
        b.pop();

        b.comment("Radios.").push("radio");
        RADIO_HEARING_DISTANCE = b.comment(
                        "How far from a radio players hear it, in blocks. The server tells players about radios",
                        "within this distance plus 8.")
                .defineInRange("hearingDistance", 24, 1, 128);
        b.pop();

        b.comment("Live mode: playing a synthesizer on the air (docs/CONCEPT.md section 4.3).")
                .push("live");
        LIVE_ENABLED = b.comment(
                        "Whether players can go live at a synthesizer. Off: the Live button refuses, and anyone live stops.")
                .translation("groovy.configuration.live.enabled")
                .define("enabled", true);
        LIVE_STATION_RANGE = b.comment(
                        "How close to a broadcasting station a synthesizer must be to go live there, in blocks.")
                .defineInRange("stationRange", 8, 1, 32);
        LIVE_DELAY_TICKS = b.comment(
                        "How long after a note reaches the server every radio plays it, in ticks (20 = 1 second).",
                        "It hides the time notes take over the network; under about 6 ticks, players far from the server hear notes late.")
                .defineInRange("delayTicks", 10, 2, 40);
        LIVE_MAX_NOTES_PER_SECOND = b.comment(
                        "Notes one performer may play in a second; more are dropped. A key let go doesn't count.")
                .defineInRange("maxNotesPerSecond", 32, 1, 128);
        LIVE_MAX_PERFORMERS = b.comment(
                        "Synthesizers that can be live at one station at once: the band.")
                .defineInRange("maxPerformers", 4, 1, 16);
        b.pop();

        b.comment("The ON AIR sign and the broadcast microphone: they light while a station near them is live.")
                .push("onAir");
        ON_AIR_LIVE_RADIUS = b.comment(
                        "How far a live station lights them, in blocks, center to center, in the same dimension.")
                .defineInRange("liveRadius", 16, 1, 64);
        ON_AIR_LIVE_CHECK_TICKS = b.comment(
                        "How often each one checks on its own, in ticks (20 ticks = 1 second). A station tells",
                        "them in the tick it goes live or stops; this is the fallback. Higher costs less.")
                .defineInRange("liveCheckTicks", 40, 10, 200);
        b.pop();

        b.comment("Coffee mugs.").push("coffee_mug");
        MUG_STEAM_SECONDS = b.comment(
                        "How long a mug steams after it is put down, in seconds. 0: never.")
                .defineInRange("steamSeconds", 120, 0, 3600);
        b.pop();

        // build() turns everything defined on the builder into the spec. Values defined on the
        // builder after this line would not be part of SPEC.
        SPEC = b.build();
    }

    /** Whether the value is a string that parses as a resource location. */
    public static boolean isId(Object value) {
        // A null or non-string value fails the instanceof pattern and yields false. tryParse
        // returns null for a string that is not a valid resource location rather than throwing, so
        // malformed input also yields false.
        return value instanceof String s && ResourceLocation.tryParse(s) != null;
    }
}
