package de.pelderix.groovy.gametest;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;

import de.pelderix.groovy.command.PackCheck;
import de.pelderix.groovy.compat.Compat;
import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.config.ConfigCondition;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The Pack Check, and the files the examples contain.
 *
 * <p>The mug is switched off while the check runs, so the check has a switched-off
 * feature to report, and switched back afterwards.</p>
 */
@GameTestHolder("groovy")
@PrefixGameTestTemplate(false)
public final class PackCheckGameTests {
    private PackCheckGameTests() {
    }

    @GameTest(template = "empty_3x3")
    public static void diagnoseRunsForOperatorsOnly(GameTestHelper h) {
        MinecraftServer server = h.getLevel().getServer();
        // The server's own command source has operator permission; output is suppressed so the
        // check doesn't print during the test.
        CommandSourceStack op = server.createCommandSourceStack()
                .withLevel(h.getLevel())
                .withPosition(Vec3.atCenterOf(h.absolutePos(BlockPos.ZERO)))
                .withSuppressedOutput();
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();

        // An operator can run it; at permission level 0 the dispatcher refuses it.
        try {
            // execute returns the command's result, which for diagnose is its warning count.
            int warnings = dispatcher.execute("groovy diagnose", op);
            h.assertTrue(warnings >= 0, "diagnose returns its warning count: " + warnings);
        } catch (CommandSyntaxException e) {
            h.fail("an operator can run /groovy diagnose: " + e.getMessage());
        }
        boolean refused = false;
        try {
            // At level 0 the permission check hides the command, so the dispatcher throws as if it
            // didn't exist.
            dispatcher.execute("groovy diagnose", op.withPermission(0));
        } catch (CommandSyntaxException e) {
            refused = true;
        }
        h.assertTrue(refused, "a player without permission level 2 can't run it");
        h.succeed();
    }

    @GameTest(template = "empty_3x3")
    public static void diagnoseFindsWhatThePackLacks(GameTestHelper h) {
        MinecraftServer server = h.getLevel().getServer();
        // The config is shared by every test, so the old value is restored in the finally block.
        boolean before = CommonConfig.COFFEE_MUG.get();
        try {
            CommonConfig.COFFEE_MUG.set(false);
            // The check is built after the mug is switched off, so the mug appears in switchedOff.
            PackCheck check = PackCheck.of(server);

            // The mod's own recipes follow its switches.
            h.assertTrue(check.conditionedFiles >= 10,
                    "the mod's recipes follow its switches: " + check.conditionedFiles + " files");

            // Every groovy:config condition names a switch that exists.
            h.assertTrue(check.unknownFlags.isEmpty(),
                    "every groovy:config names a switch that exists: " + check.unknownFlags);

            h.assertTrue(check.uncraftable.isEmpty(),
                    "every recipe of the mod can be crafted in the dev run: " + check.uncraftable);

            // The counts are of something: an empty map would pass the checks above.
            h.assertTrue(check.recipesByType.getOrDefault("minecraft:crafting", 0) >= 10,
                    "the mod's crafting recipes: " + check.recipesByType);

            // The tags the recipes take are counted, and each one holds items.
            h.assertTrue(check.inputTags.getOrDefault("#c:ingots/iron", 0) >= 1,
                    "iron ingots are in c:ingots/iron: " + check.inputTags);
            // allMatch is true on an empty map; the c:ingots/iron check above rules that out.
            h.assertTrue(check.inputTags.values().stream().allMatch(n -> n > 0),
                    "every tag the recipes take holds items: " + check.inputTags);
            h.assertTrue(check.emptyOwnTags.isEmpty(),
                    "the mod's own tags hold items: " + check.emptyOwnTags);

            // Every known mod is listed exactly once, found or not.
            h.assertValueEqual(check.compatFound.size() + check.compatAbsent.size(), Compat.KNOWN.size(),
                    "every known mod listed once");

            // Exactly the mug: every other switch must be on in the dev run.
            h.assertTrue(check.switchedOff.equals(List.of("coffee_mug")),
                    "the switched-off mug: " + check.switchedOff);
            h.assertValueEqual(check.warnings(), 0, "warnings in the dev run");

            // Every line is translated, never a bare key.
            h.assertTrue(check.lines.stream().noneMatch(l -> l.log().getString().contains("commands.groovy")),
                    "every line has English");

            // A condition nested inside a `not` is found too.
            JsonElement typo = JsonParser.parseString("""
                    {"neoforge:conditions": [{"type": "neoforge:not", "value": {"type": "groovy:config", "flag": "radios"}}],
                     "type": "minecraft:crafting_shapeless"}""");
            // The flag sits inside a neoforge:not, one level below the top-level conditions list.
            h.assertTrue(PackCheck.configFlags(typo).equals(List.of("radios")),
                    "a nested condition is found: " + PackCheck.configFlags(typo));
            h.assertFalse(ConfigCondition.flags().contains("radios"), "and its typo is no switch");

            // A file asking for no flag asks for none.
            h.assertTrue(PackCheck.configFlags(JsonParser.parseString("{\"type\": \"minecraft:stone\"}")).isEmpty(),
                    "a plain file asks for nothing");
            // A list is cut for the chat and complete for the log.
            List<String> many = java.util.stream.IntStream.range(0, 20)
                    .mapToObj(i -> "id" + i).toList();
            // 20 ids with 12 shown in chat leaves "8 more".
            h.assertTrue(PackCheck.list(many, false).getString().contains("8 more"),
                    "chat cuts a list of 20 after 12");
            h.assertTrue(PackCheck.list(many, true).getString().contains("id19"),
                    "the log has it whole");
        } finally {
            CommonConfig.COFFEE_MUG.set(before);
        }
        h.succeed();
    }

    /// Advancement ids and item ids quoted in the quest chapter.
    private static final Pattern ADVANCEMENT = Pattern.compile("advancement: \"([^\"]+)\"");
    /**
     * \b keeps a longer key ending in "id", such as "xid:", from matching; the id must be a
     * lowercase namespace:path.
     */
    private static final Pattern ITEM = Pattern.compile("\\bid: \"([a-z0-9_.-]+:[a-z0-9_./-]+)\"");

    /// The examples, checked against this game: every id the chapter quotes
    /// must exist, the datapack's condition decides a recipe, and the KubeJS
    /// file names real items. Skipped without the `groovy.examples` property.
    @GameTest(template = "empty_3x3")
    public static void examplesSitWhereTheyLoad(GameTestHelper h) {
        // Without the property there is nothing to check, so the test passes.
        String dir = System.getProperty("groovy.examples");
        if (dir == null) {
            h.succeed();
            return;
        }
        MinecraftServer server = h.getLevel().getServer();
        List<String> missing = new ArrayList<>();

        String chapter;
        String script;
        try {
            chapter = Files.readString(Path.of(dir, "ftbquests", "quests", "chapters", "groovy.snbt"));
            script = Files.readString(Path.of(dir, "kubejs", "server_scripts", "groovy_recipes.js"));
        } catch (IOException e) {
            // fail throws, but the return lets the compiler see that chapter and script are
            // assigned below.
            h.fail("an example is missing: " + e.getMessage());
            return;
        }
        int advancements = 0;
        Matcher m = ADVANCEMENT.matcher(chapter);
        while (m.find()) {
            // parse throws on a malformed id, which fails the test; an unknown but well-formed id
            // is collected instead.
            if (server.getAdvancements().get(ResourceLocation.parse(m.group(1))) == null) {
                missing.add("advancement " + m.group(1));
            }
            advancements++;
        }
        // A minimum count shows that the pattern matched at all; zero matches would otherwise
        // pass.
        h.assertTrue(advancements >= 4, "the chapter names the mod's advancements: " + advancements);
        int items = 0;
        Matcher m1 = ITEM.matcher(chapter);
        while (m1.find()) {
            if (!BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(m1.group(1)))) {
                missing.add("item " + m1.group(1));
            }
            items++;
        }
        h.assertTrue(items >= 4, "the chapter names its items: " + items);
        // Only single-quoted ids in the groovy or minecraft namespace are checked.
        Matcher m2 = JS_ITEM.matcher(script);
        while (m2.find()) {
            if (!BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(m2.group(1)))) {
                missing.add("groovy_recipes.js: item " + m2.group(1));
            }
        }

        // Every JSON file of the examples: the groovy:config flags it asks for
        // must be switches, and the item ids in recipe files must be items.
        int conditioned = 0;
        try (Stream<Path> files = Files.walk(Path.of(dir))) {
            // Files.walk is closed by the try; every .json at any depth is read.
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).toList()) {
                Path rel = Path.of(dir).relativize(file);
                JsonElement json = JsonParser.parseString(Files.readString(file));
                List<String> flags = PackCheck.configFlags(json);
                if (!flags.isEmpty()) {
                    conditioned++;
                }
                for (String flag : flags) {
                    if (!ConfigCondition.flags().contains(flag)) {
                        missing.add(rel + ": no switch " + flag);
                    }
                }
                // Backslashes become slashes so the /recipe/ test also holds for Windows path
                // separators.
                if (rel.toString().replace('\\', '/').contains("/recipe/")) {
                    itemIds(json, rel.toString(), missing);
                }
            }
        } catch (IOException e) {
            // A read or walk error is rethrown unchecked, which fails the test.
            throw new IllegalStateException(e);
        }
        h.assertTrue(conditioned >= 1, "the datapack shows the groovy:config condition");

        // The pack's radio recipe follows the radio switch.
        boolean before = CommonConfig.RADIO.get();
        try {
            JsonElement recipe = JsonParser.parseString(Files.readString(
                    Path.of(dir, "datapack", "data", "mypack", "recipe", "radio_from_note_block.json")));
            // The same recipe is matched with the switch on and then off; the condition has to
            // follow it both ways.
            CommonConfig.RADIO.set(true);
            h.assertTrue(ICondition.conditionsMatched(JsonOps.INSTANCE, recipe),
                    "the radio is on: the pack's radio recipe loads");
            CommonConfig.RADIO.set(false);
            h.assertFalse(ICondition.conditionsMatched(JsonOps.INSTANCE, recipe),
                    "the radio is off: the pack's radio recipe goes with it");
        } catch (IOException e) {
            h.fail("the datapack's radio recipe is missing: " + e.getMessage());
        } finally {
            // Restored even if reading the recipe fails.
            CommonConfig.RADIO.set(before);
        }
        h.assertTrue(missing.isEmpty(), "the examples name what doesn't exist: " + missing);
        h.succeed();
    }

    /// Item references in recipe files are `"item"` or `"id"` keys: any
    /// primitive value there must be an item, wherever in the file it sits.
    private static void itemIds(JsonElement json, String where, List<String> missing) {
        // Arrays and objects are walked at any depth; a bare primitive not under an item or id key
        // is ignored.
        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(e -> itemIds(e, where, missing));
        } else if (json.isJsonObject()) {
            for (var e : json.getAsJsonObject().entrySet()) {
                // An item or id key with an object or array value is walked into, not checked as
                // an id.
                if ((e.getKey().equals("item") || e.getKey().equals("id"))
                        && e.getValue().isJsonPrimitive()) {
                    // tryParse returns null for a malformed id, so it is reported as missing
                    // instead of throwing.
                    var id = ResourceLocation.tryParse(e.getValue().getAsString());
                    if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
                        missing.add(where + ": item " + e.getValue().getAsString());
                    }
                } else {
                    itemIds(e.getValue(), where, missing);
                }
            }
        }
    }

    /// Item ids quoted in the KubeJS script.
    private static final Pattern JS_ITEM =
            Pattern.compile("'((?:groovy|minecraft):[a-z0-9_./-]+)'");
}
