/*
 * Two game tests check instruments against the built-in set. The first expects the server's
 * groovy:instrument registry to hold exactly seven entries, each equal to its built-in. It then
 * builds a lookup table through that registry and checks that nothing is clamped and that the pad
 * and kit ids give their presets. The second walks the directory named by the groovy.examples
 * property, maps each instrument file's path to an id and parses its JSON. Every bad file is added
 * to one list that is asserted at the end, so a single run reports them all.
 */
package de.pelderix.groovy.gametest;

import de.pelderix.groovy.instrument.InstrumentCodec;
import de.pelderix.groovy.instrument.InstrumentRegistry;
import de.pelderix.groovy.logic.synth.InstrumentTable;
import de.pelderix.groovy.logic.synth.Presets;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Instruments: the server's registry holds the built-ins, and the datapack examples parse and sit
 * where they load.
 */
@GameTestHolder("groovy")
@PrefixGameTestTemplate(false)
public final class InstrumentGameTests {

    private static final String EMPTY = "empty_3x3";

    private InstrumentGameTests() {
    }

    @GameTest(template = EMPTY)
    public static void registryHoldsTheBuiltIns(GameTestHelper h) {
        var access = h.getLevel().registryAccess();
        var registry = access.registryOrThrow(InstrumentRegistry.KEY);

        // The expected count is fixed at seven, so adding or removing a built-in means changing
        // this number too.
        h.assertValueEqual(registry.size(), 7, "entries in groovy:instrument");
        for (var e : InstrumentRegistry.BUILT_INS.entrySet()) {
            h.assertValueEqual(registry.get(ResourceLocation.parse(e.getKey())), e.getValue(), e.getKey());
        }

        // A lookup through the registry answers with the built-in presets.
        var clamped = new java.util.ArrayList<String>();
        // Every clamp message goes into the list, so an empty list means the registry values
        // needed no clamping.
        InstrumentTable table = InstrumentRegistry.table(access, clamped::add);
        h.assertTrue(clamped.isEmpty(), "nothing clamped: " + clamped);
        h.assertValueEqual(table.instrument("groovy:pad"), Presets.PAD, "the lookup plays the pad");
        h.assertValueEqual(table.kit("groovy:kit"), Presets.KIT, "and the kit");
        h.succeed();
    }

    /**
     * Every instrument file under the examples directory parses, and sits at the path of an id that a
     * built-in carries.
     */
    @GameTest(template = EMPTY)
    public static void instrumentExamplesSitWhereTheyLoad(GameTestHelper h) {
        String dir = System.getProperty("groovy.examples");
        // Without the property the test passes without checking anything.
        if (dir == null) {
            h.succeed(); // no examples directory given
            return;
        }

        var wrong = new java.util.ArrayList<String>();
        int files = 0;
        try (var walk = java.nio.file.Files.walk(java.nio.file.Path.of(dir))) {
            // Backslashes become slashes so Windows paths also match "/instrument/".
            for (var file : walk.filter(f -> f.toString().replace('\\', '/').contains("/instrument/")).toList()) {
                files++;
                String rel = java.nio.file.Path.of(dir).relativize(file).toString().replace('\\', '/');
                // data/groovy/groovy/instrument/<path> → groovy:<path>
                int at = rel.indexOf("data/groovy/groovy/instrument/");
                // For example, "data/groovy/groovy/instrument/pad.json" gives "groovy:pad". A path
                // without that prefix gives null and is reported as wrong.
                String id = at < 0 ? null : "groovy:"
                    + rel.substring(at + "data/groovy/groovy/instrument/".length()).replace(".json", "");
                if (id == null || !InstrumentRegistry.BUILT_INS.containsKey(id)) {
                    wrong.add(rel + " retunes no instrument that ships");
                }

                var json = com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(file));
                var problems = InstrumentCodec.collecting(() ->
                    InstrumentCodec.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, json));
                if (!problems.isEmpty()) {
                    wrong.add(rel + ": " + problems);
                }
            }
        } catch (java.io.IOException e) {
            // Wrapping the checked exception lets a failed read fail the test.
            throw new IllegalStateException(e);
        }

        // This keeps an empty or mistyped directory from passing unnoticed.
        h.assertTrue(files >= 1, "the datapack example has an instrument");
        h.assertTrue(wrong.isEmpty(), "instrument examples: " + wrong);
        h.succeed();
    }
}
