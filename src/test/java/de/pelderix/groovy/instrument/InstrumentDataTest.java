/*
 * These tests cover instruments loaded as groovy:instrument data from a world's data pack, and the
 * codec that decodes them. start writes the JSON files into a datapack folder before the server
 * starts, so the registry loads them. InstrumentRegistry.table then turns the registry into an
 * InstrumentTable and reports warnings to a consumer. The codec tests call
 * InstrumentCodec.collecting, which returns the problems recorded while the given code runs. Those
 * tests show that bad fields fall back to defaults and that an unusable file decodes to UNUSABLE
 * rather than failing.
 */
package de.pelderix.groovy.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import de.pelderix.groovy.logic.song.DrumSlot;
import de.pelderix.groovy.logic.synth.FilterMode;
import de.pelderix.groovy.logic.synth.InstrumentSpec;
import de.pelderix.groovy.logic.synth.InstrumentTable;
import de.pelderix.groovy.logic.synth.Presets;
import de.pelderix.groovy.logic.synth.Waveform;

import host.GameHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Instruments as data in a world's data pack. */
class InstrumentDataTest {
    @TempDir
    Path dir;
    private GameHost host;

    @AfterEach
    void stop() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    void aDataPackEntryReplacesABuiltInInstrument() throws Exception {
        // Fields this file leaves out take the builder's defaults, so the override is a square
        // wave with gain 0.5 and nothing more.
        start(Map.of("keys", "{\"kind\": \"pitch\", \"oscillator\": {\"wave\": \"square\"}, \"gain\": 0.5}"));
        var registry = host.server.registryAccess().registryOrThrow(InstrumentRegistry.KEY);
        InstrumentDefinition keys = registry.get(ResourceLocation.parse("groovy:keys"));
        InstrumentSpec square = InstrumentSpec.builder(Waveform.SQUARE).gain(0.5).build();
        assertEquals(InstrumentDefinition.pitch(square), keys);

        List<String> warnings = new ArrayList<>();
        // Warnings go to the list through the consumer instead of being thrown.
        InstrumentTable table = InstrumentRegistry.table(host.server.registryAccess(), warnings::add);
        assertEquals(square, table.instrument("groovy:keys"));
        assertNotEquals(Presets.KEYS, table.instrument("groovy:keys"));
        // The others are the built-ins, which the mod's data run ships as data.
        InstrumentRegistry.BUILT_INS.forEach((id, d) -> assertTrue(id.equals("groovy:keys")
                || d.equals(registry.get(ResourceLocation.parse(id))), id));
        assertTrue(warnings.isEmpty(), warnings.toString());
    }

    @Test
    void unusableEntriesKeepTheBuiltInAndWildValuesAreClamped() throws Exception {
        // bell names an unknown kind, pad has a cutoff of 5 (too low), and kit has kind none.
        start(Map.of("bell", "{\"kind\": \"piano\"}", "pad", "{\"kind\": \"pitch\", \"filter\": {\"cutoff\": 5}}",
                "kit", "{\"kind\": \"none\"}"));
        List<String> warnings = new ArrayList<>();
        InstrumentTable table = InstrumentRegistry.table(host.server.registryAccess(), warnings::add);
        // An unusable entry falls back to its preset when looked up, yet it is dropped from
        // instrumentIds.
        assertEquals(Presets.BELL, table.instrument("groovy:bell"));
        // Kind none keeps the built-in kit, and it is not listed as unusable.
        assertEquals(Presets.KIT, table.kit("groovy:kit"));
        assertEquals(List.of("groovy:bass", "groovy:keys", "groovy:lead", "groovy:pad", "groovy:pluck"),
                table.instrumentIds(), "the unusable bell is left out");
        // The cutoff of 5 is clamped up to 20, with one warning that starts with the id and the
        // field.
        assertEquals(20, table.instrument("groovy:pad").cutoff());
        assertTrue(warnings.size() == 1 && warnings.getFirst().startsWith("groovy:pad: cutoff"), warnings.toString());
    }

    @Test
    void badFieldsAreReportedAndDefaultedNotFatal() {
        // The bad gain takes its default, the upper-case "SINE" still selects the sine wave, and a
        // filter with only a mode takes the default cutoff and resonance.
        List<String> problems = InstrumentCodec.collecting(() -> assertEquals(
                InstrumentDefinition.pitch(InstrumentSpec.builder(Waveform.SINE).filter(FilterMode.HIGH_PASS,
                        InstrumentCodec.DEFAULTS.cutoff(), InstrumentCodec.DEFAULTS.resonance()).build()),
                decode("{\"kind\": \"pitch\", \"gain\": \"loud\", \"oscillator\": {\"wave\": \"SINE\", \"wobble\": 1},"
                        + " \"filter\": {\"mode\": \"high_pass\"}, \"voices\": {}, \"mod:note\": 1}")));
        // Four problems are reported, but decoding still yields a value; the first one names
        // "voices".
        assertEquals(4, problems.size(), problems.toString());
        assertTrue(problems.get(0).contains("\"voices\" is no field"), problems.toString());

        // A non-object, a missing kind, a non-string kind and an unknown kind each decode to
        // UNUSABLE with exactly one problem.
        for (String unusable : List.of("[]", "{}", "{\"kind\": 3}", "{\"kind\": \"piano\"}")) {
            assertEquals(1, InstrumentCodec.collecting(() -> assertSame(InstrumentDefinition.UNUSABLE, decode(unusable))).size());
        }
        // Kind none is deliberately unusable, so it reports nothing.
        assertTrue(InstrumentCodec.collecting(() -> assertSame(InstrumentDefinition.UNUSABLE, decode("{\"kind\": \"none\"}"))).isEmpty());

        List<String> kit = InstrumentCodec.collecting(() -> {
            // The kick takes pitch 40; the snare, given a number instead of an object, falls back
            // to the preset voice.
            InstrumentDefinition d = decode("{\"kind\": \"drum\", \"voices\": {\"kick\": {\"pitch\": 40}, \"snare\": 2}}");
            assertEquals(40, d.kit().voice(DrumSlot.KICK).pitch());
            assertEquals(Presets.KIT.voice(DrumSlot.SNARE), d.kit().voice(DrumSlot.SNARE));
        });
        // Only the kick is valid, so every other slot is named once.
        assertEquals(DrumSlot.values().length - 1, kit.size(), "each missing or wrong slot is named: " + kit);

        // Encoding and then decoding each built-in must give back an equal definition.
        for (InstrumentDefinition d : InstrumentRegistry.BUILT_INS.values()) {
            assertEquals(d, InstrumentCodec.CODEC.parse(JsonOps.INSTANCE,
                    InstrumentCodec.CODEC.encodeStart(JsonOps.INSTANCE, d).result().orElseThrow()).result().orElseThrow());
        }
    }

    private static InstrumentDefinition decode(String json) {
        // Problems are collected, not turned into parse errors, so result() is present even for
        // unusable input.
        return InstrumentCodec.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).result().orElseThrow();
    }

    /** Starts a world whose data pack holds the given groovy:instrument files. */
    private void start(Map<String, String> files) throws Exception {
        Path world = dir.resolve("world");
        // The pack is named "retune"; its files live under data/groovy/groovy/instrument, the
        // registry's folder.
        Path instruments = world.resolve("datapacks/retune/data/groovy/groovy/instrument");
        Files.createDirectories(instruments);
        for (var e : files.entrySet()) {
            Files.writeString(instruments.resolve(e.getKey() + ".json"), e.getValue());
        }
        // The files must exist before the server starts, since data packs are read at startup.
        host = GameHost.start("--world", world.toString());
    }
}
