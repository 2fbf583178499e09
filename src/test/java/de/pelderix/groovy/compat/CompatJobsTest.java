/*
 * These tests drive the mod's CC:Tweaked, Jade and JEI hooks against one live server shared by the
 * whole class. They call each hook directly with small anonymous implementations of the hook
 * interfaces. Patchouli is checked through the mod's resources and through a second server.
 * ModList additions and CommonConfig values are static, so they persist from one test to the next.
 * The two @Order tests therefore run first and in sequence, and unordered tests run after them.
 * The helpers onAir and place build the blocks, startCompat plays the loader, and jade runs a
 * plug-in's providers in Jade's order.
 */
package de.pelderix.groovy.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.pelderix.groovy.broadcast.BroadcastRegistry;
import de.pelderix.groovy.compat.cctweaked.CcTweakedCompat;
import de.pelderix.groovy.compat.jade.GroovyJadePlugin;
import de.pelderix.groovy.compat.jei.GroovyJeiPlugin;
import de.pelderix.groovy.compat.patchouli.PatchouliCompat;
import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.datagen.guide.Guide;
import de.pelderix.groovy.logic.song.Note;
import de.pelderix.groovy.logic.song.Pattern;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.Track;
import de.pelderix.groovy.logic.song.TrackKind;
import de.pelderix.groovy.radio.RadioBlock;
import de.pelderix.groovy.radio.RadioBlockEntity;
import de.pelderix.groovy.song.SongLibrary;
import de.pelderix.groovy.song.SongRegistry;
import de.pelderix.groovy.song.TapeContents;
import de.pelderix.groovy.station.StationBlock;
import de.pelderix.groovy.station.StationBlockEntity;

import host.GameHost;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientTypeWithSubtypes;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IIngredientManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;

/** What the mod hands CC:Tweaked, Jade, JEI and Patchouli. theCompatModsGetWhatTheyAskFor runs first: CC:Tweaked is absent until it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CompatJobsTest {
    /**
     * Static because host is static: one world directory serves every test, so each test uses its
     * own block positions to keep clear of the others.
     */
    @TempDir
    static Path dir;
    static GameHost host;
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        // Started once for the class; level is the overworld that all tests and helpers place
        // blocks in.
        host = GameHost.start("--world", dir.resolve("world").toString());
        level = host.server.overworld();
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    @Test
    @Order(1)
    void theCompatModsGetWhatTheyAskFor() throws Exception {
        BlockPos stationAt = new BlockPos(0, 0, 0);
        BlockPos radioAt = new BlockPos(2, 0, 0);
        // Frequencies are passed in tenths: 1078 comes back from getFrequency as 107.8.
        StationBlockEntity station = onAir(stationAt, 1078, "Lua FM");
        RadioBlockEntity radio = place(radioAt, BroadcastRegistry.RADIO.get());
        // The second argument switches the radio on; tune(875, false) in the Jade test gives the
        // "off" line instead.
        radio.tune(1078, true);

        // CC:Tweaked: Compat starts its peripherals only once the mod is loaded.
        startCompat();
        // Nothing is registered yet, because CC:Tweaked is not in ModList at this point.
        assertEquals(Optional.empty(), CcTweakedCompat.peripheralType(level, stationAt, Direction.UP));
        // This entry stays in ModList for the rest of the run.
        ModList.get().add(new ModContainer(Compat.CCTWEAKED, modInfo("1.113.0")));
        // Posting the capabilities event again now registers the peripherals.
        startCompat();
        // The side is passed but any side works here: the station answers on UP and the radio on
        // DOWN.
        assertEquals(Optional.of("groovy_station"), CcTweakedCompat.peripheralType(level, stationAt, Direction.UP));
        assertEquals(Optional.of("groovy_radio"), CcTweakedCompat.peripheralType(level, radioAt, Direction.DOWN));
        assertEquals(107.8, CcTweakedCompat.call(level, stationAt, "getFrequency"));
        assertEquals("Lua FM", CcTweakedCompat.call(level, stationAt, "getName"));
        assertEquals(true, CcTweakedCompat.call(level, stationAt, "isOnAir"));
        // "Requested" is the title of the song that onAir stores on the station's tape.
        assertTrue(CcTweakedCompat.call(level, stationAt, "getNowPlaying") instanceof Map<?, ?> m
                && "Requested".equals(m.get("title")));
        // The radio stands two blocks from the station, close enough for a signal above 0.9.
        assertTrue((Double) CcTweakedCompat.call(level, radioAt, "getSignal") > 0.9);
        assertTrue(CcTweakedCompat.call(level, radioAt, "getNowPlaying") instanceof Map<?, ?> m
                && "Lua FM".equals(m.get("station")));
        // setOn goes through the peripheral, so the radio's own state must change.
        CcTweakedCompat.call(level, radioAt, "setOn", false);
        assertEquals(false, radio.on());

        // Jade: its server data and the lines built from it.
        radio.tune(1078, true);
        assertEquals(List.of("jade.groovy.station.tuned", "jade.groovy.station.on_air", "jade.groovy.station.song_by",
                "jade.groovy.station.range"), jade(station, StationBlock.class));
        assertEquals(List.of("jade.groovy.frequency", "jade.groovy.radio.signal_from"), jade(radio, RadioBlock.class));

        // JEI: an info page per item family; a switched-off family is hidden.
        List<ItemStack> documented = new ArrayList<>();
        GroovyJeiPlugin jei = new GroovyJeiPlugin();
        // Collects every stack that gets an info page and requires each page to carry at least one
        // text component.
        jei.registerRecipes(new IRecipeRegistration() {
            @Override
            public <T> void addIngredientInfo(List<T> items, IIngredientTypeWithSubtypes<?, T> type, Component... text) {
                assertTrue(text.length > 0);
                items.forEach(i -> documented.add((ItemStack) i));
            }
        });
        assertTrue(documented.stream().anyMatch(s -> s.is(BroadcastRegistry.RADIO_ITEM.get())));
        // With only the radio flag off, exactly the radio item is removed and nothing else.
        assertEquals(List.of(BroadcastRegistry.RADIO_ITEM.get()), hiddenWithRadioOff(jei));

        // Patchouli: the mod's resources hold the book where Patchouli reads Guide.BOOK, and its recipe.
        String ns = "data/" + Guide.BOOK.getNamespace();
        // The book lies under data/<namespace>/patchouli_books/<path>/book.json, derived from
        // Guide.BOOK.
        assertNotNull(getClass().getClassLoader().getResource(ns + "/patchouli_books/" + Guide.BOOK.getPath() + "/book.json"));
        JsonObject recipe;
        // try-with-resources closes the stream; if the recipe file is missing, `in` is null and
        // the read throws.
        try (var in = getClass().getClassLoader().getResourceAsStream(ns + "/recipe/guide.json")) {
            recipe = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        // The recipe's first load condition requires the patchouli mod id.
        assertEquals("patchouli", recipe.getAsJsonArray("neoforge:conditions").get(0).getAsJsonObject()
                .get("modid").getAsString());
        // The crafted item carries the patchouli:book component, which names Guide.BOOK.
        assertEquals(Guide.BOOK.toString(), recipe.getAsJsonObject("result").getAsJsonObject("components")
                .get("patchouli:book").getAsString());
    }

    /**
     * Must run after theCompatModsGetWhatTheyAskFor, which never loads the book, and it adds
     * Patchouli to ModList for every later test.
     */
    @Test
    @Order(2)
    void withPatchouliInstalledTheGuideRecipeLoadsAndTheBookIsFound() throws Exception {
        assertFalse(PatchouliCompat.bookLoaded());
        // Added before the new server starts, so that the guide recipe's patchouli condition
        // matches while it loads.
        ModList.get().add(new ModContainer("patchouli", modInfo("1.21-88")));
        // Uses its own world folder; stopping it first is fine, because the recipe manager and
        // bookLoaded are still read afterwards.
        GameHost withPatchouli = GameHost.start("--world", dir.resolve("patchouli").toString());
        withPatchouli.stop();
        assertTrue(withPatchouli.server.getRecipeManager().byKey(Guide.BOOK).isPresent());
        assertTrue(PatchouliCompat.bookLoaded());
    }

    /**
     * Peripheral calls report failures as "error: ..." return values rather than throwing.
     */
    @Test
    void luaChangesNeedAnOpenStationADialValueAndAStationThatStands() {
        BlockPos at = new BlockPos(0, 0, 5);
        // onAir passes false as the last apply argument, which keeps the station closed to machine
        // changes.
        StationBlockEntity station = onAir(at, 1001, "Closed");
        // Adds CC:Tweaked itself, so that this test does not depend on the ordered test having
        // run.
        ModList.get().add(new ModContainer(Compat.CCTWEAKED, modInfo("1.113.0")));
        startCompat();
        assertTrue(String.valueOf(CcTweakedCompat.call(level, at, "setFrequency", 100.5))
                .startsWith("error: This station is closed to machines"));
        assertTrue(String.valueOf(CcTweakedCompat.call(level, at, "pause")).startsWith("error: "));
        // The refused calls leave the station as it was.
        assertEquals(1001, station.frequency());
        assertTrue(station.enabled());
        // The last argument true opens the station to machines.
        station.apply(1001, "Closed", station.mode(), true, true);
        // A successful setter returns null; 100.5 is stored in tenths as 1005.
        assertNull(CcTweakedCompat.call(level, at, "setFrequency", 100.5));
        assertEquals(1005, station.frequency());
        // 91.75 cannot be written in tenths, so it is not on the dial.
        assertTrue(String.valueOf(CcTweakedCompat.call(level, at, "setFrequency", 91.75))
                .startsWith("error: 91.75 is not on the dial"));
        assertEquals("error: no method getVolume", CcTweakedCompat.call(level, at, "getVolume"));
        // Once the block entity is removed, every call fails with the same message, even getters.
        station.setRemoved();
        assertEquals("error: The station is gone", CcTweakedCompat.call(level, at, "getName"));
    }

    @Test
    void jadeShowsOffAndNoSignalAndJeiHidesNothingWhileAllIsOn() {
        RadioBlockEntity radio = place(new BlockPos(0, 0, -6), BroadcastRegistry.RADIO.get());
        // Nothing broadcasts on 875, so the radio is on but has no signal.
        radio.tune(875, true);
        assertEquals(List.of("jade.groovy.frequency", "jade.groovy.radio.no_signal"), jade(radio, RadioBlock.class));
        radio.tune(875, false);
        assertEquals(List.of("jade.groovy.frequency", "jade.groovy.radio.off"), jade(radio, RadioBlock.class));
        // Every flag is on, so the plug-in must hide no ingredients at all.
        new GroovyJeiPlugin().onRuntimeAvailable(() -> new IIngredientManager() {
            @Override
            public <V> void removeIngredientsAtRuntime(IIngredientTypeWithSubtypes<?, V> type, Collection<V> items) {
                fail("nothing is switched off: " + items);
            }
        });
    }

    /** The loader's part: Compat is started on a mod bus, which then registers the capabilities. */
    private static void startCompat() {
        // Marking the bus with IModBusEvent makes it accept mod-bus events, like the bus the
        // loader hands to Compat.
        IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        Compat.init(bus);
        // Compat registers its peripherals when this event is posted; each call registers them
        // again for the current ModList.
        bus.post(new RegisterCapabilitiesEvent());
    }

    /**
     * Only the version and the owning file are provided; the owning file is null.
     */
    private static IModInfo modInfo(String version) {
        ArtifactVersion v = new DefaultArtifactVersion(version);
        return new IModInfo() {
            @Override
            public ArtifactVersion getVersion() {
                return v;
            }

            @Override
            public IModFileInfo getOwningFile() {
                return null;
            }
        };
    }

    /**
     * Switches the radio flag off just for the runtime hook and collects the items the plug-in
     * removes.
     */
    private static List<Object> hiddenWithRadioOff(GroovyJeiPlugin jei) {
        List<Object> hidden = new ArrayList<>();
        CommonConfig.RADIO.set(false);
        try {
            jei.onRuntimeAvailable(() -> new IIngredientManager() {
                @Override
                public <V> void removeIngredientsAtRuntime(IIngredientTypeWithSubtypes<?, V> type, Collection<V> items) {
                    items.forEach(i -> hidden.add(((ItemStack) i).getItem()));
                }
            });
        } finally {
            // Restored in finally, because CommonConfig is shared and a failure here would
            // otherwise leave the radio off for later tests.
            CommonConfig.RADIO.set(true);
        }
        return hidden;
    }

    /** The lines Jade shows for a block: the plug-in's server data, then its client component, as Jade runs them. */
    private static List<String> jade(BlockEntity be, Class<? extends Block> block) {
        // Server providers are kept only if their target type matches this block entity; client
        // components are keyed by block class.
        List<IServerDataProvider<BlockAccessor>> data = new ArrayList<>();
        Map<Class<?>, IBlockComponentProvider> components = new HashMap<>();
        GroovyJadePlugin plugin = new GroovyJadePlugin();
        plugin.register((provider, type) -> {
            if (type.isInstance(be)) data.add(provider);
        });
        plugin.registerClient((provider, type) -> components.put(type, provider));
        // The same tag is written by the server providers and read back through getServerData,
        // just as Jade moves it to the client.
        CompoundTag serverData = new CompoundTag();
        BlockAccessor accessor = new BlockAccessor() {
            @Override
            public BlockEntity getBlockEntity() {
                return be;
            }

            @Override
            public Level getLevel() {
                return level;
            }

            @Override
            public CompoundTag getServerData() {
                return serverData;
            }
        };
        // The server data has to be complete before the tooltip is built from it.
        data.forEach(p -> p.appendServerData(serverData, accessor));
        List<String> keys = new ArrayList<>();
        // Every tooltip line must be translatable, or the cast throws; only the keys are compared,
        // and the plug-in config is passed as null.
        components.get(block).appendTooltip(c -> keys.add(((TranslatableContents) c.getContents()).getKey()),
                accessor, null);
        return keys;
    }

    /**
     * Places a station, sets its frequency and name and switches it on air, then loads slot 0 with
     * a tape holding one stored song.
     */
    private static StationBlockEntity onAir(BlockPos pos, int frequency, String name) {
        StationBlockEntity station = place(pos, BroadcastRegistry.STATION.get());
        station.apply(frequency, name, station.mode(), true, false);
        Song song = new Song("Requested", "Tests", 120, 4, 0, 1, List.of(new Track(TrackKind.PITCH, "groovy:keys", 100,
                List.of(new Pattern(List.of(new Note(0, 16, 100, List.of(60, 64, 67))))), List.of(1))));
        // Stored with a null first argument; orElseThrow fails the test if the store gave back no
        // id or song.
        SongLibrary.StoreResult stored = SongLibrary.of(host.server).store(null, song);
        ItemStack tape = new ItemStack(SongRegistry.TAPE.get());
        tape.set(SongRegistry.TAPE_CONTENTS.get(), TapeContents.of(stored.id().orElseThrow(), stored.song().orElseThrow()));
        station.tapes().setStackInSlot(0, tape);
        return station;
    }

    @SuppressWarnings("unchecked")
    private static <T> T place(BlockPos pos, Block block) {
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        // Calls setPlacedBy with no placer and an empty stack, as a hand placement would, so the
        // block entity gets set up.
        block.setPlacedBy(level, pos, level.getBlockState(pos), null, ItemStack.EMPTY);
        // Unchecked: a wrong block entity type fails only at the caller's assignment.
        return (T) level.getBlockEntity(pos);
    }
}
