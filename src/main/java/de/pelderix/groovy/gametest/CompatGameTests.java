/*
 * Game tests for the optional mods Jade, JEI, Patchouli, FTB Quests, KubeJS and CC:Tweaked, each
 * run in the empty 3x3 template. Each test first asks Compat whether its mod is loaded and
 * succeeds at once if it isn't, so the suite passes with any set of mods. When the mod is present,
 * a test reads the server-side state the integration leaves behind (recipes, registries, resource
 * stacks, Jade server data, peripheral methods) and asserts on it. The broadcast tests build a
 * station and a radio with the BroadcastGameTests helpers and read them back through BroadcastInfo
 * or CcTweakedCompat. A failed assertion throws, so the log line and succeed() at the end of a
 * test are reached only when every check passed.
 */
package de.pelderix.groovy.gametest;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.broadcast.BroadcastRegistry;
import de.pelderix.groovy.broadcast.BroadcastSettings;
import de.pelderix.groovy.compat.BroadcastInfo;
import de.pelderix.groovy.compat.Compat;
import de.pelderix.groovy.compat.GroovyInfo;
import de.pelderix.groovy.compat.cctweaked.CcTweakedCompat;
import de.pelderix.groovy.compat.ftbquests.FtbQuestsBridge;
import de.pelderix.groovy.compat.jade.GroovyJadePlugin;
import de.pelderix.groovy.compat.kubejs.KubeJsExamples;
import de.pelderix.groovy.compat.patchouli.PatchouliCompat;
import de.pelderix.groovy.datagen.guide.Guide;
import de.pelderix.groovy.instrument.InstrumentDefinition;
import de.pelderix.groovy.instrument.InstrumentRegistry;
import de.pelderix.groovy.logic.synth.InstrumentTable;
import de.pelderix.groovy.logic.synth.Presets;
import de.pelderix.groovy.radio.RadioBlockEntity;
import de.pelderix.groovy.station.StationBlockEntity;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for optional mods. Each test passes straight away when its mod
 * is not loaded.
 */
@GameTestHolder("groovy_compat")
@PrefixGameTestTemplate(false)
public final class CompatGameTests {
    static final String NAMESPACE = "groovy_compat";
    /**
     * Template name used by every test here; with PrefixGameTestTemplate(false) it is looked up as
     * is, without the class name in front.
     */
    static final String EMPTY = "empty_3x3";

    /**
     * Holds only static tests, so it is never instantiated.
     */
    private CompatGameTests() {}

    @GameTest(template = EMPTY)
    public static void jadeOnTheServer(GameTestHelper helper) {
        // Without Jade the test passes straight away; every test below opens with the same guard
        // for its own mod.
        if (!Compat.jade()) {
            helper.succeed();
            return;
        }
        // Stone is a plain vanilla block, so the plugin must not ask the server for any data about
        // it.
        helper.assertFalse(GroovyInfo.asksServer(Blocks.STONE.defaultBlockState()),
                "Jade asks nothing about stone");
        Groovy.LOGGER.info("Compat: Jade loaded on the server with the plugin");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void jeiOnTheServer(GameTestHelper helper) {
        if (!Compat.loaded("jei")) {
            helper.succeed();
            return;
        }
        // pages() is called again for the log count, so it has to give the same list both times.
        helper.assertTrue(!GroovyInfo.pages().isEmpty(), "JEI gets info pages");
        Groovy.LOGGER.info("Compat: JEI loaded, {} info pages", GroovyInfo.pages().size());
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void patchouliLoadsTheGuide(GameTestHelper helper) {
        if (!Compat.patchouli()) {
            helper.succeed();
            return;
        }
        // The book itself must load before its recipe is checked.
        helper.assertTrue(PatchouliCompat.bookLoaded(), "Patchouli loads " + Guide.BOOK);
        // The guidebook's recipe has to make Patchouli's guide book set to this book.
        Optional<RecipeHolder<?>> recipe = helper.getLevel().getRecipeManager()
                .byKey(Guide.BOOK);
        // assertTrue throws when the recipe is absent, so recipe.get() below runs only when it is
        // present.
        helper.assertTrue(recipe.isPresent(), "the guidebook's recipe loads with Patchouli");
        ItemStack result = recipe.get().value()
                .getResultItem(helper.getLevel().registryAccess());
        // Compares the result item's registry id as a string, so the test needs no compile-time
        // reference to Patchouli's item.
        helper.assertTrue(BuiltInRegistries.ITEM.getKey(result.getItem())
                .toString().equals("patchouli:guide_book"), "it makes the guide book: " + result);
        // The component type is looked up by id at runtime; if it isn't registered, bookType is
        // null and the check below fails instead of throwing.
        DataComponentType<?> bookType = BuiltInRegistries.DATA_COMPONENT_TYPE.get(
                ResourceLocation.parse("patchouli:book"));
        // String.valueOf turns a missing component into "null", which never equals the book id, so
        // an unset book fails here as well.
        helper.assertTrue(bookType != null && String.valueOf(result.get(bookType))
                .equals(Guide.BOOK.toString()), "set to " + Guide.BOOK + ": " + result.getComponents());
        Groovy.LOGGER.info("Compat: Patchouli loaded the guidebook; its recipe makes {}",
                result.getComponents());
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void ftbQuestsReadsTheExampleChapter(GameTestHelper helper) {
        if (!Compat.ftbquests()) {
            helper.succeed();
            return;
        }
        // The examples folder comes in as a system property.
        String dir = System.getProperty("groovy.examples");
        // Fails when the property is unset, which keeps a null dir away from Path.of below.
        helper.assertTrue(dir != null, "build.gradle passes the examples folder (groovy.examples)");
        // Reads the chapter from <examples>/ftbquests/quests through the running server.
        FtbQuestsBridge.Loaded loaded = FtbQuestsBridge.load(helper.getLevel().getServer(),
                Path.of(dir, "ftbquests", "quests"));
        // Pinned to the example chapter.
        helper.assertValueEqual(loaded.chapters(), 1, "chapters");
        // These counts are tied to the example chapter, so editing the chapter means updating them
        // too.
        helper.assertValueEqual(loaded.quests(), 4, "quests");
        helper.assertValueEqual(loaded.tasks(), 5, "tasks");
        helper.assertValueEqual(loaded.rewards(), 4, "rewards");
        // Any quest, task or reward FTB Quests couldn't read shows up in problems and is printed
        // in the failure message.
        helper.assertTrue(loaded.problems().isEmpty(),
                "FTB Quests made sense of every quest: " + loaded.problems());
        Groovy.LOGGER.info("Compat: FTB Quests read the example chapter: "
                + "{} quests, {} tasks, {} rewards, no problems",
                loaded.quests(), loaded.tasks(), loaded.rewards());
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void kubeJsAndDatapackExamplesWork(GameTestHelper helper) {
        if (!Compat.kubejs()) {
            helper.succeed();
            return;
        }
        // Any error KubeJS reported for the example scripts fails the test.
        List<String> problems = KubeJsExamples.serverProblems();
        // Script errors are checked before the recipes, so a broken script is reported as such
        // rather than as a missing recipe.
        helper.assertTrue(problems.isEmpty(), "KubeJS reported: " + problems);
        RecipeManager recipes = helper.getLevel().getRecipeManager();
        BlockItem radio = BroadcastRegistry.RADIO_ITEM.get();
        // groovy_recipes.js removes the mod's radio recipe and adds the pack's own.
        helper.assertTrue(recipes.byKey(Groovy.id("radio")).isEmpty(),
                "groovy_recipes.js: the radio's own recipe is off");
        Optional<RecipeHolder<?>> packRadio = recipes.byKey(
                ResourceLocation.parse("mypack:radio"));
        // isPresent() is tested first, so the short-circuit keeps get() from running on an empty
        // Optional; the get() two lines down runs only after this assertion passed.
        helper.assertTrue(packRadio.isPresent() && packRadio.get().value().getType()
                == RecipeType.CRAFTING, "groovy_recipes.js: the pack's radio recipe loads");
        helper.assertTrue(packRadio.get().value()
                .getResultItem(helper.getLevel().registryAccess()).is(radio), "it makes a radio");
        // The datapack adds a second radio recipe without KubeJS.
        Optional<RecipeHolder<?>> fromNoteBlock = recipes.byKey(
                ResourceLocation.parse("mypack:radio_from_note_block"));
        // The datapack recipe has to yield the same radio item as the KubeJS one.
        helper.assertTrue(fromNoteBlock.isPresent() && fromNoteBlock.get().value()
                .getResultItem(helper.getLevel().registryAccess()).is(radio),
                "datapack: a note block, an iron ingot and redstone make a radio");
        // Shows that the removal hit only the radio recipe and not the mod's other recipes.
        helper.assertTrue(recipes.byKey(Groovy.id("broadcast_station")).isPresent(),
                "the mod's other recipes stay");
        Groovy.LOGGER.info("Compat: KubeJS examples and the datapack applied, no script errors");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void instrumentExamplesReachTheLookup(GameTestHelper helper) {
        // The example instruments have to reach both the registry and the lookup;
        // any clamped value fails the test.
        if (!Compat.kubejs()) {
            helper.succeed();
            return;
        }
        RegistryAccess access = helper.getLevel().registryAccess();
        // registryOrThrow throws if the instrument registry isn't in the server's registry access,
        // which fails the test at once.
        Registry<InstrumentDefinition> registry = access.registryOrThrow(InstrumentRegistry.KEY);
        InstrumentDefinition bell = registry.get(ResourceLocation.parse("groovy:bell"));
        // The null checks come before any dereference; assertTrue throws, so the lines below never
        // see a null bell.
        helper.assertTrue(bell != null && bell.instrument() != null, "the registry has the bell");
        // The expected values come from the example data and are compared with assertValueEqual,
        // which needs an exact match.
        helper.assertValueEqual(bell.instrument().release(), 1.8, "kubejs/data: the bell's release");
        helper.assertValueEqual(bell.instrument().gain(), 0.5, "kubejs/data: the bell's gain");
        // The lookup plays the same bell the registry holds, and still resolves the shipped keys.
        InstrumentTable table = InstrumentRegistry.table(access, p -> helper.fail("clamped: " + p));
        // The table must hand back the instrument the registry holds, not a preset.
        helper.assertValueEqual(table.instrument("groovy:bell"), bell.instrument(),
                "the lookup plays the retuned bell");
        // Keys the example pack leaves alone still resolve to the shipped preset.
        helper.assertValueEqual(table.instrument("groovy:keys"), Presets.KEYS,
                "the keys stay");
        // The example pack's bass.json is among the resources read for that path.
        List<Resource> stack = helper.getLevel().getServer().getResourceManager().getResourceStack(
                ResourceLocation.fromNamespaceAndPath("groovy", "groovy/instrument/bass.json"));
        helper.assertTrue(stack.stream().anyMatch(r -> r.sourcePackId().contains("groovy_example")),
                "datapack: bass.json is where the registry reads it: "
                        + stack.stream().map(r -> r.sourcePackId()).toList());
        Groovy.LOGGER.info("Compat: the instrument examples reach the registry and the lookup");
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void jadeServerDataForStationAndRadio(GameTestHelper helper) {
        if (!Compat.jade()) {
            helper.succeed();
            return;
        }
        // The tooltip itself can't be asserted on; the server data behind it can.
        helper.assertTrue(GroovyJadePlugin.registered(), "Jade registered the plugin with the station and radio providers");
        // The frequency goes through BroadcastGameTests.freshAir before any station or radio is
        // placed on it.
        BroadcastGameTests.freshAir(helper, 1077);
        // The station at (0,1,1) and the radio at (2,1,1) are two blocks apart in the template.
        StationBlockEntity station = BroadcastGameTests.station(helper, new BlockPos(0, 1, 1), 1077);
        // Keeps the station's mode, sets the fourth argument (enabled) to true and the fifth (open
        // to machines) to false.
        station.apply(1077, "Jade FM", station.mode(), true, false);
        // A tape with the song "Looked At" in slot 0 is what on_air and title report below.
        station.tapes().setStackInSlot(0, BroadcastGameTests.tape(helper, BroadcastGameTests.chordSong("Looked At", 120)));
        RadioBlockEntity radio = BroadcastGameTests.radio(helper, new BlockPos(2, 1, 1), 1077);
        CompoundTag stationData = BroadcastInfo.stationData(helper.getLevel(), station);
        // The station's tag must report it on the air with the tape's title.
        helper.assertTrue(stationData.getBoolean("on_air") && "Looked At".equals(stationData.getString("title")),
                "the station's data: " + stationData);
        CompoundTag radioData = BroadcastInfo.radioData(helper.getLevel(), radio);
        // The radio two blocks away must report a signal above 90 and the station's name.
        helper.assertTrue(radioData.getInt("signal") > 90 && "Jade FM".equals(radioData.getString("station")),
                "the radio's data: " + radioData);
        Groovy.LOGGER.info("Compat: Jade server data for the station {} and the radio {}",
                stationData, radioData);
        helper.succeed();
    }

    @GameTest(template = EMPTY)
    public static void ccTweakedPeripherals(GameTestHelper helper) {
        if (!Compat.cctweaked()) {
            helper.succeed();
            return;
        }
        // The station and the radio as peripherals, side by side so the radio
        // hears the station.
        BroadcastGameTests.freshAir(helper, 1078);
        BroadcastGameTests.freshAir(helper, 1079);
        BlockPos stationRel = new BlockPos(0, 1, 1);
        BlockPos radioRel = new BlockPos(2, 1, 1);
        StationBlockEntity station = BroadcastGameTests.station(helper, stationRel, 1078);
        // The false fifth argument leaves the station closed to machines, which the refusal checks
        // below rely on.
        station.apply(1078, "Lua FM", station.mode(), true, false);
        station.tapes().setStackInSlot(0, BroadcastGameTests.tape(helper, BroadcastGameTests.chordSong("Requested", 120)));
        RadioBlockEntity radio = BroadcastGameTests.radio(helper, radioRel, 1078);
        ServerLevel level = helper.getLevel();
        // Every side shows the same peripheral.
        BlockPos at = helper.absolutePos(stationRel);
        BlockPos radioAt = helper.absolutePos(radioRel);
        // All six directions are checked, so a peripheral bound to only some sides fails.
        for (Direction side : Direction.values()) {
            // orElse("none") turns a missing peripheral into a readable mismatch rather than an
            // exception.
            helper.assertValueEqual(CcTweakedCompat.peripheralType(level, at, side).orElse("none"),
                    "groovy_station", "the station from " + side);
            helper.assertValueEqual(CcTweakedCompat.peripheralType(level, radioAt, side).orElse("none"),
                    "groovy_radio", "the radio from " + side);
        }
        // The whole Lua surface: every method named, none refused, and each one
        // also produced by CC:Tweaked's generator.
        CcTweakedCompat.Methods stationMethods = CcTweakedCompat.methods(level, at);
        // The expected lists are in alphabetical order and compared in full, so adding or renaming
        // a Lua method means updating them.
        helper.assertValueEqual(stationMethods.names(), List.of("getFrequency", "getName",
                "getNowPlaying", "getRange", "isEnabled", "isLive", "isOnAir", "pause", "play",
                "setFrequency"), "the station's Lua methods");
        helper.assertTrue(stationMethods.problems().isEmpty(),
                "CC:Tweaked takes them all: " + stationMethods.problems());
        // The names must match exactly what CC:Tweaked's own generator produces.
        helper.assertValueEqual(stationMethods.generated(), stationMethods.names(),
                "CC:Tweaked's generator makes every one");
        CcTweakedCompat.Methods radioMethods = CcTweakedCompat.methods(level, radioAt);
        helper.assertValueEqual(radioMethods.names(), List.of("getFrequency", "getNowPlaying",
                "getSignal", "isOn", "setFrequency", "setOn"), "the radio's Lua methods");
        helper.assertTrue(radioMethods.problems().isEmpty(),
                "CC:Tweaked takes them all: " + radioMethods.problems());
        helper.assertValueEqual(radioMethods.generated(), radioMethods.names(),
                "CC:Tweaked's generator makes every one");

        // By the names a computer calls; getFrequency answers in megahertz.
        helper.assertValueEqual(call(level, at, "getFrequency"), 107.8, "getFrequency in MHz");
        helper.assertValueEqual(call(level, at, "getName"), "Lua FM", "getName");
        helper.assertValueEqual(call(level, at, "isOnAir"), true, "isOnAir");
        helper.assertValueEqual(call(level, at, "isLive"), false, "isLive");
        helper.assertValueEqual(call(level, at, "getRange"), BroadcastSettings.range(0), "getRange");
        // The pattern match binds m only when the result is a Map, so the key lookups never run on
        // a null or a scalar.
        helper.assertTrue(call(level, at, "getNowPlaying") instanceof Map<?, ?> m
                && ("Requested".equals(m.get("title")) && "Tests".equals(m.get("author"))),
                "getNowPlaying: the song");
        // A station closed to machines answers with "error:" and stays as it is.
        helper.assertTrue(String.valueOf(call(level, at, "setFrequency", 107.9)).startsWith("error: This station is closed to machines"),
                "closed: refused");
        helper.assertTrue(String.valueOf(call(level, at, "pause")).startsWith("error: "),
                "closed: pause refused too");
        // The refused call left the frequency at 1078.
        helper.assertValueEqual(station.frequency(), 1078, "and nothing changed");
        // Opened to machines, setFrequency returns nil and really retunes.
        station.apply(station.frequency(), station.name(), station.mode(), station.enabled(), true);
        // A null return is what a computer receives as nil.
        helper.assertTrue(call(level, at, "setFrequency", 107.9) == null, "open: setFrequency returns nothing");
        // 107.9 MHz becomes 1079 in tenths.
        helper.assertValueEqual(station.frequency(), 1079, "moved to 107.9");
        // A frequency that isn't on the dial is refused.
        helper.assertTrue(String.valueOf(call(level, at, "setFrequency", 91.75)).startsWith("error: 91.75 is not on the dial"),
                "91.75 is refused");
        // pause's return value is ignored; its effect is read from enabled() and isOnAir.
        call(level, at, "pause");
        // isOnAir comes back boxed, so it is compared with equals(false).
        helper.assertTrue(!station.enabled() && call(level, at, "isOnAir").equals(false),
                "pause switches it off the air");
        helper.assertValueEqual(call(level, at, "play"), true, "play: back on the air");

        // The radio is still on 107.8, which the station has left.
        helper.assertValueEqual(call(level, radioAt, "getSignal"), 0.0, "the station left 107.8");
        helper.assertTrue(call(level, radioAt, "getNowPlaying") == null,
                "nothing plays: nil");
        call(level, radioAt, "setFrequency", 107.9);
        helper.assertValueEqual(radio.frequency(), 1079, "tuned to 107.9");
        // The same signal arrives through Lua as a Double fraction, so a station next door is
        // expected above 0.9.
        helper.assertTrue((Double) call(level, radioAt, "getSignal") > 0.9, "a strong signal next to the station");
        helper.assertTrue(call(level, radioAt, "getNowPlaying") instanceof Map<?, ?> mr
                && "Lua FM".equals(mr.get("station")), "it plays Lua FM");
        // Switching the radio off must show in the block entity, in isOn and as a 0.0 signal.
        call(level, radioAt, "setOn", false);
        helper.assertTrue(!radio.on() && call(level, radioAt, "isOn").equals(false)
                && call(level, radioAt, "getSignal").equals(0.0), "switched off");
        // Logs the CC:Tweaked version the methods were checked against.
        String version = ModList.get().getModContainerById("computercraft")
                .map(c -> c.getModInfo().getVersion().toString()).orElse("?");
        Groovy.LOGGER.info("Compat: CC:Tweaked {} peripherals: {} station and {} radio methods",
                version, stationMethods.names().size(), radioMethods.names().size());
        helper.succeed();
    }

    /** Calls a peripheral method by name through CC:Tweaked. */
    private static Object call(ServerLevel level, BlockPos pos, String method, Object... args) {
        return CcTweakedCompat.call(level, pos, method, args);
    }

}
