/*
 * Builds a diagnostic report as a list of rows by running a fixed sequence of steps in of():
 * header, data-file conditions, recipes, tags, compatibility mods, config and worldgen. Each step
 * fills its public fields and then appends its rows through add(), which renders every row twice:
 * once with lists cut down for the chat and once in full for the log. Steps share state through
 * these fields; tags() only sizes the tags that recipes() has already collected in inputTags.
 * warnings() counts the rows flagged as warnings once the walk is done.
 */
package de.pelderix.groovy.command;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import de.pelderix.groovy.compat.Compat;
import de.pelderix.groovy.config.ConfigCondition;
import de.pelderix.groovy.config.ServerConfig;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.fml.ModList;

/**
 * Walks the loaded data files, recipes, tags, compatibility mods and the config and collects
 * the result as rows, each in a shortened form for the chat and a full one for the log.
 */
public final class PackCheck {
    /** Most entries per list in the chat, the log has everything. */
    static final int CHAT_LIST = 12;

    /** The data folders searched for {@code groovy:config} conditions. */
    static final List<String> CONDITIONED_FOLDERS = List.of("recipe", "loot_table", "advancement");

    /** One row of the overview: shortened for the chat, complete for the log. */
    public record Line(boolean warn, Component chat, Component log) { }

    /**
     * Rows in the order the steps add them; callers print them in this order.
     */
    public final List<Line> lines = new ArrayList<>();
    /** Files with at least one {@code groovy:config} condition. */
    public int conditionedFiles;
    /** Files with unknown or unreadable flags, warnings by themselves. */
    public final List<String> unknownFlags = new ArrayList<>();
    /** groovy:* recipes per type. */
    public final Map<String, Integer> recipesByType = new TreeMap<>();
    /** groovy recipes with inputs that match no item. */
    public final List<String> uncraftable = new ArrayList<>();
    /** Tags used as groovy recipe inputs, with their size once counted. */
    public final Map<String, Integer> inputTags = new TreeMap<>();
    /** Empty groovy item tags. */
    public final List<String> emptyOwnTags = new ArrayList<>();
    /** Installed compatibility mods with their version. */
    public final List<String> compatFound = new ArrayList<>();
    /** Compatibility mods that are not installed. */
    public final List<String> compatAbsent = new ArrayList<>();
    /** Config flags that are switched off. */
    public final List<String> switchedOff = new ArrayList<>();

    /**
     * Instances come only from of(), so the fields are always filled by one complete walk.
     */
    private PackCheck() { }

    public static PackCheck of(MinecraftServer server) {
        PackCheck check = new PackCheck();
        check.header();
        // The order matters: recipes() seeds inputTags with zero placeholders and tags() replaces
        // them with real sizes, so swapping these two would report every input tag as empty or
        // leave it out.
        check.conditions(server);
        check.recipes(server);
        check.tags();
        check.compat();
        check.config();
        check.worldgen();
        return check;
    }

    /**
     * Counts warning rows, not single problems: five unknown flags still make up one row and so
     * count as one warning.
     */
    public int warnings() {
        return (int) lines.stream().filter(Line::warn).count();
    }

    /** Builds the row twice: with shortened lists for the chat, with full ones for the log. */
    private void add(boolean warn, Function<Boolean, Component> text) {
        // The function is applied right away, so each row is built from the field values as they
        // stand at this call.
        lines.add(new Line(warn, text.apply(false), text.apply(true)));
    }

    /** Comma-separated and shortened for the chat, complete for the log. */
    public static Component list(Collection<String> items, boolean full) {
        // An empty collection gives the translated "none" text rather than an empty string.
        if (items.isEmpty()) {
            return Component.translatable("commands.groovy.diagnose.none");
        }
        // With 15 items the chat gets the first 12 joined by commas plus a count of 3 more; the
        // log, with full set, gets all 15.
        if (full || items.size() <= CHAT_LIST) {
            return Component.literal(String.join(", ", items));
        }
        return Component.translatable("commands.groovy.diagnose.more",
                String.join(", ", items.stream().limit(CHAT_LIST).toList()), items.size() - CHAT_LIST);
    }

    /**
     * Keys come out sorted because the maps passed in are TreeMaps; for example a type with 2
     * recipes becomes "type 2", and an empty map becomes "-".
     */
    private static String counts(Map<String, Integer> counts) {
        return counts.isEmpty() ? "-" : String.join(", ", counts.entrySet().stream()
                .map(e -> e.getKey() + " " + e.getValue()).toList());
    }

    // -- The walk --------------------------------------------------------------------------

    private static Component onOff(boolean on) {
        return Component.translatable(on ? "commands.groovy.diagnose.on" : "commands.groovy.diagnose.off");
    }

    private void header() {
        // Falls back to "?" when no mod container with this id is found.
        String version = ModList.get().getModContainerById("groovy")
                .map(c -> c.getModInfo().getVersion().toString()).orElse("?");
        add(false, full -> Component.translatable("commands.groovy.diagnose.header", version));
    }

    /**
     * Every {@code groovy:config} flag anywhere in the element's tree; an empty string for a
     * condition without a flag.
     */
    public static List<String> configFlags(JsonElement json) {
        List<String> out = new ArrayList<>();
        collectFlags(json, out);
        return out;
    }

    /**
     * Walks arrays and objects recursively; a matching condition object still has its own values
     * searched, so nested conditions are found as well. A missing or non-primitive flag is
     * recorded as an empty string.
     */
    private static void collectFlags(JsonElement json, List<String> out) {
        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(e -> collectFlags(e, out));
        } else if (json.isJsonObject()) {
            JsonObject o = json.getAsJsonObject();
            if (o.has("type") && o.get("type").isJsonPrimitive()
                    && "groovy:config".equals(o.get("type").getAsString())) {
                out.add(o.has("flag") && o.get("flag").isJsonPrimitive()
                        ? o.get("flag").getAsString() : "");
            }
            o.entrySet().forEach(e -> collectFlags(e.getValue(), out));
        }
    }

    private void conditions(MinecraftServer server) {
        var resources = server.getResourceManager();
        for (String folder : CONDITIONED_FOLDERS) {
            // Only paths ending in .json are read from each folder.
            resources.listResources(folder, f -> f.getPath().endsWith(".json")).forEach((file, resource) -> {
                try (var reader = resource.openAsReader()) {
                    StringWriter read = new StringWriter();
                    reader.transferTo(read);
                    String text = read.toString();
                    // A cheap text check before parsing: files that never mention the condition
                    // type are skipped, so they are neither parsed nor reported even if malformed.
                    if (!text.contains("groovy:config")) {
                        return; // no groovy condition in this file
                    }
                    List<String> flags = configFlags(JsonParser.parseString(text));
                    // The text can name the type without a real condition object of that type, for
                    // example inside some other value, so such files are not counted.
                    if (flags.isEmpty()) {
                        return;
                    }
                    // Counts files, not conditions: a file with three conditions adds one.
                    conditionedFiles++;
                    for (String flag : flags) {
                        // Each unknown flag gets its own entry, so a file with two unknown flags
                        // is listed twice.
                        if (!ConfigCondition.flags().contains(flag)) {
                            unknownFlags.add(file + " (" + resource.sourcePackId() + "): " + flag);
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including a JSON parse error, is recorded as an unknown-flag
                    // entry with the exception message, which makes it a warning.
                    unknownFlags.add(file + " (" + resource.sourcePackId() + "): unreadable, " + e.getMessage());
                }
            });
        }
        // Natural order keeps the output stable whatever order the resources were listed in.
        unknownFlags.sort(null);
        add(false, full -> Component.translatable("commands.groovy.diagnose.conditions", conditionedFiles));
        if (!unknownFlags.isEmpty()) {
            // The warning row also lists every known flag, so the unknown ones can be compared
            // against them.
            add(true, full -> Component.translatable("commands.groovy.diagnose.conditions.unknown",
                    unknownFlags.size(), list(unknownFlags, full), String.join(", ", ConfigCondition.flags())));
        }
    }

    /** A readable one-liner: the tag, the item or else the raw JSON. */
    static String describe(Ingredient ingredient) {
        // An ingredient the codec cannot encode is shown as "?".
        return Ingredient.CODEC.encodeStart(JsonOps.INSTANCE, ingredient)
                .result().map(PackCheck::describe).orElse("?");
    }

    /**
     * An array becomes its parts joined by " or ", an object holding only a tag becomes "#" plus
     * the tag, one holding only an item becomes the item id, and anything else stays raw JSON; an
     * array of one tag and one item thus reads "#tag or item".
     */
    private static String describe(JsonElement json) {
        if (json.isJsonArray()) {
            List<String> parts = new ArrayList<>();
            json.getAsJsonArray().forEach(e -> parts.add(describe(e)));
            return String.join(" or ", parts);
        }
        if (json.isJsonObject()) {
            JsonObject o = json.getAsJsonObject();
            if (o.size() == 1 && o.has("tag")) {
                return "#" + o.get("tag").getAsString();
            }
            if (o.size() == 1 && o.has("item")) {
                return o.get("item").getAsString();
            }
        }
        return json.toString();
    }

    private void recipes(MinecraftServer server) {
        for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
            // Only recipes whose id is in the groovy namespace are counted or checked.
            if (!holder.id().getNamespace().equals("groovy")) {
                continue;
            }
            // A type missing from the registry is counted under "?".
            ResourceLocation type = BuiltInRegistries.RECIPE_TYPE.getKey(holder.value().getType());
            recipesByType.merge(type == null ? "?" : type.toString(), 1, Integer::sum);
            for (Ingredient i : holder.value().getIngredients()) {
                // Splits the readable form back on " or " to pick out the tag parts; each tag gets
                // a zero placeholder that tags() later replaces with its size.
                for (String part : describe(i).split(" or ")) {
                    if (part.startsWith("#")) {
                        inputTags.putIfAbsent(part, 0);
                    }
                }
            }
            // Empty ingredients are skipped, and only those that match no item at all are listed;
            // distinct stops a repeated ingredient from showing up once per slot.
            List<String> missing = holder.value().getIngredients().stream()
                    .filter(i -> !i.isEmpty() && i.hasNoItems())
                    .map(PackCheck::describe).distinct().toList();
            if (!missing.isEmpty()) {
                uncraftable.add(holder.id() + " (" + String.join(", ", missing) + ")");
            }
        }
        uncraftable.sort(null);
        int total = recipesByType.values().stream().mapToInt(Integer::intValue).sum();
        add(false, full -> Component.translatable("commands.groovy.diagnose.recipes", total, counts(recipesByType)));
        if (!uncraftable.isEmpty()) {
            add(true, full -> Component.translatable("commands.groovy.diagnose.recipes.uncraftable",
                    uncraftable.size(), list(uncraftable, full)));
        }
    }

    private void tags() {
        // The sizes of the tags the recipes use.
        inputTags.replaceAll((tag, size) -> {
            // Drops the leading "#"; a tag name that does not parse counts as size 0.
            var id = ResourceLocation.tryParse(tag.substring(1));
            // A tag the item registry does not know also counts as size 0.
            return id == null ? 0 : BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, id))
                    .map(HolderSet::size).orElse(0);
        });
        // Lists the groovy item tags that hold no entries, sorted by name.
        BuiltInRegistries.ITEM.getTags()
                .filter(p -> p.getFirst().location().getNamespace().equals("groovy")
                        && p.getSecond().size() == 0)
                .map(p -> "#" + p.getFirst().location())
                .sorted().forEach(emptyOwnTags::add);
        List<String> counted = inputTags.entrySet().stream()
                .map(e -> e.getKey() + " " + e.getValue()).toList();
        // The row is a warning when any input tag has size 0; with no input tags at all it shows
        // "none" and is not a warning.
        add(inputTags.containsValue(0), full -> Component.translatable("commands.groovy.diagnose.tags", list(counted, full)));
        if (!emptyOwnTags.isEmpty()) {
            add(true, full -> Component.translatable("commands.groovy.diagnose.tags.empty",
                    emptyOwnTags.size(), list(emptyOwnTags, full)));
        }
    }

    private void compat() {
        for (String mod : Compat.KNOWN) {
            var c = ModList.get().getModContainerById(mod);
            if (c.isPresent()) {
                compatFound.add(mod + " " + c.get().getModInfo().getVersion());
            } else {
                compatAbsent.add(mod);
            }
        }
        // These lists are always passed in full, so the chat shows them whole as well.
        add(false, full -> Component.translatable("commands.groovy.diagnose.compat",
                compatFound.size(), Compat.KNOWN.size(), list(compatFound, true)));
        add(false, full -> Component.translatable("commands.groovy.diagnose.compat.absent", list(compatAbsent, true)));
    }

    private void config() {
        for (String flag : ConfigCondition.flags()) {
            if (!ConfigCondition.on(flag)) {
                switchedOff.add(flag);
            }
        }
        // The first number is how many flags are on: all flags minus the switched-off ones.
        add(false, full -> Component.translatable("commands.groovy.diagnose.config.common",
                ConfigCondition.flags().size() - switchedOff.size(), ConfigCondition.flags().size(),
                list(switchedOff, true)));
        // While the server config is not loaded its values are not read, and a warning row takes
        // their place.
        if (!ServerConfig.SPEC.isLoaded()) {
            add(true, full -> Component.translatable("commands.groovy.diagnose.config.server_unloaded"));
        } else {
            add(false, full -> Component.translatable("commands.groovy.diagnose.config.server",
                    ServerConfig.STATION_BASE_RANGE.get(), ServerConfig.MAST_RANGE_PER_SEGMENT.get(),
                    ServerConfig.MAST_MAX_SEGMENTS.get(), onOff(ServerConfig.STATION_BROADCAST_WHEN_UNLOADED.get()),
                    ServerConfig.RADIO_HEARING_DISTANCE.get(), ServerConfig.SONGS_MAX_PER_PLAYER.get(),
                    onOff(ServerConfig.LIVE_ENABLED.get())));
        }
    }

    /**
     * Always adds exactly one informational row.
     */
    private void worldgen() {
        // No world generation to report.
        add(false, full -> Component.translatable("commands.groovy.diagnose.worldgen.none"));
    }
}
