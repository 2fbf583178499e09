package de.pelderix.groovy.compat.ftbquests;

import com.mojang.brigadier.ParseResults;

import dev.ftb.mods.ftblibrary.snbt.SNBT;
import dev.ftb.mods.ftblibrary.snbt.SNBTCompoundTag;
import dev.ftb.mods.ftbquests.quest.Chapter;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import dev.ftb.mods.ftbquests.quest.reward.CommandReward;
import dev.ftb.mods.ftbquests.quest.reward.CustomReward;
import dev.ftb.mods.ftbquests.quest.reward.ItemReward;
import dev.ftb.mods.ftbquests.quest.reward.Reward;
import dev.ftb.mods.ftbquests.quest.task.AdvancementTask;
import dev.ftb.mods.ftbquests.quest.task.CustomTask;
import dev.ftb.mods.ftbquests.quest.task.ItemTask;
import dev.ftb.mods.ftbquests.quest.task.StatTask;
import dev.ftb.mods.ftbquests.quest.task.Task;
import dev.ftb.mods.ftbquests.quest.translation.TranslationKey;
import dev.ftb.mods.ftbquests.quest.translation.TranslationManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/**
 * Loads a quest folder with FTB Quests' own loader and reports what loaded but won't work: missing titles, dropped
 * dependencies, unknown task and reward types, and targets that don't exist.
 */
public final class FtbQuestsBridge {
    private FtbQuestsBridge() {
    }

    /**
     * What the loader kept, with the problems found.
     */
    public record Loaded(int chapters, int quests, int tasks, int rewards, List<String> problems) {
    }

    /**
     * The namespaces quest items may come from.
     */
    private static final Set<String> ITEM_NAMESPACES = Set.of("groovy", "minecraft");

    /**
     * Reads the folder with FTB Quests' loader, then inspects what came back.
     *
     * <p>Every task and reward is checked for an unknown type and for a target that does not exist. The quest files are
     * also read directly, so that <code>dependencies</code> the loader dropped are reported.
     */
    public static Loaded load(MinecraftServer server, Path folder) {
        RegistryAccess.Frozen registries = server.registryAccess();
        // A fresh quest file read from the folder. ServerQuestFile.INSTANCE is only touched at the
        // end.
        ServerQuestFile file = new ServerQuestFile(server);
        file.readDataFull(folder, registries);
        // The raw SNBT is read alongside the loader's result, because what the loader dropped
        // shows only in the raw files.
        Map<String, CompoundTag> written = writtenQuests(folder.resolve("chapters"));

        List<String> problems = new ArrayList<>();
        // An empty load still returns counts of zero; this entry says why.
        if (file.getAllChapters().isEmpty()) {
            problems.add("no chapters in " + folder);
        }

        int quests = 0, tasks = 0, rewards = 0;
        TranslationManager lang = file.getTranslationManager();

        for (Chapter chapter : file.getAllChapters()) {
            // Titles are looked up in en_us only; a title in another language doesn't count.
            if (lang.getStringTranslation(chapter, "en_us", TranslationKey.TITLE).isEmpty()) {
                problems.add("chapter " + chapter.getCodeString() + " has no title in lang/en_us.snbt");
            }

            for (Quest quest : chapter.getQuests()) {
                quests++;
                String where = "quest " + quest.getCodeString();

                if (lang.getStringTranslation(quest, "en_us", TranslationKey.TITLE).isEmpty()) {
                    problems.add(where + " has no title in lang/en_us.snbt");
                }

                // A quest missing from the raw files is compared against an empty tag, so it
                // counts as declaring no dependencies.
                CompoundTag raw = written.getOrDefault(quest.getCodeString(), new CompoundTag());
                long kept = quest.streamDependencies().count();
                int declared = raw.getList("dependencies", Tag.TAG_STRING).size();

                // Example: three ids written under dependencies, two kept by the loader, gives
                // "lists 3 dependencies, FTB Quests kept 2".
                if (kept != declared) {
                    problems.add(where + " lists " + declared + " dependencies, FTB Quests kept " + kept);
                }

                for (Task task : quest.getTasks()) {
                    tasks++;
                    String problem = check(server, task);
                    if (problem != null) {
                        problems.add(where + ": " + problem);
                    }
                }

                for (Reward reward : quest.getRewards()) {
                    rewards++;
                    String problem = check(server, reward);
                    if (problem != null) {
                        problems.add(where + ": " + problem);
                    }
                }

                ListTag rawRewards = raw.getList("rewards", Tag.TAG_COMPOUND);

                for (int i = 0; i < rawRewards.size(); i++) {
                    CompoundTag r = rawRewards.getCompound(i);

                    // a command reward's level is read from permission_level; the legacy elevate_perms alone is not it
                    if (r.contains("elevate_perms") && !r.contains("permission_level")) {
                        problems.add(where + ": a command reward uses the legacy elevate_perms; write permission_level (0 to 4)");
                    }
                }
            }
        }

        // Only when a live quest file exists; the returned counts don't depend on it.
        if (ServerQuestFile.INSTANCE != null) {
            ServerQuestFile.INSTANCE.updateLootCrates();
        }

        return new Loaded(file.getAllChapters().size(), quests, tasks, rewards, problems);
    }

    /**
     * A problem with one task, or null. A task of a type FTB Quests does not know loads as a <code>CustomTask</code>.
     */
    private static String check(MinecraftServer server, Task task) {
        if (task instanceof CustomTask) {
            return "a task of a type FTB Quests doesn't know";
        }

        CompoundTag data = new CompoundTag();
        // Task fields are read back from writeData under their saved keys.
        task.writeData(data, server.registryAccess());

        // the targets are read back from the task's saved data
        if (task instanceof AdvancementTask) {
            ResourceLocation id = ResourceLocation.tryParse(data.getString("advancement"));
            // tryParse gives null for a malformed id, which is reported the same way as a missing
            // one.
            if (id == null || server.getAdvancements().get(id) == null) {
                return "advancement " + data.getString("advancement") + " doesn't exist";
            }
        } else if (task instanceof StatTask) {
            ResourceLocation id = ResourceLocation.tryParse(data.getString("stat"));
            if (id == null || !BuiltInRegistries.CUSTOM_STAT.containsKey(id)) {
                return "stat " + data.getString("stat") + " doesn't exist";
            }
        } else if (task instanceof ItemTask item && !knownItem(item.getItemStack())) {
            return "item " + itemId(item.getItemStack()) + " doesn't resolve";
        }

        return null;
    }

    private static String check(MinecraftServer server, Reward reward) {
        if (reward instanceof CustomReward) {
            return "a reward of a type FTB Quests doesn't know";
        }

        if (reward instanceof ItemReward item) {
            // Tested before knownItem. Medici is outside ITEM_NAMESPACES, so otherwise only the
            // generic message would show.
            if (BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).getNamespace().equals("medici")) {
                return "Medici coins as an item reward print money past the decree: give them with /medici give";
            }

            if (!knownItem(item.getItem())) {
                return "reward item " + itemId(item.getItem()) + " doesn't resolve";
            }
        }

        if (reward instanceof CommandReward command) {
            CompoundTag data = new CompoundTag();
            command.writeData(data, server.registryAccess());

            String cmd = data.getString("command");
            // A reward saved without permission_level reads as 0.
            int level = data.getInt("permission_level");

            CommandSourceStack source = server.createCommandSourceStack()
                    .withPermission(level)
                    .withSuppressedOutput();

            // The dispatcher parses without a leading slash; the message still quotes the command
            // as written.
            String line = cmd.startsWith("/") ? cmd.substring(1) : cmd;

            // only parsed, never run; {p} stands for the player, so a player selector takes its place
            line = line.replace("{p}", "@p");

            ParseResults<CommandSourceStack> parse = server.getCommands().getDispatcher().parse(line, source);

            // Leftover unparsed input, a parse exception, or no executable command at the end each
            // count as a command that fails at this level.
            if (parse.getReader().canRead() || !parse.getExceptions().isEmpty() || parse.getContext().getCommand() == null) {
                return "\"" + cmd + "\" doesn't run at permission level " + level;
            }
        }

        return null;
    }

    /**
     * A non-empty stack from one of {@link #ITEM_NAMESPACES}.
     */
    private static boolean knownItem(ItemStack stack) {
        // An empty stack fails, as does any item from a namespace outside the set.
        return !stack.isEmpty() && ITEM_NAMESPACES.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace());
    }

    /**
     * For the diagnostics, to name the item.
     */
    private static String itemId(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /**
     * Each quest as it was written down, by id, for reading what the loader may have left out.
     */
    private static Map<String, CompoundTag> writtenQuests(Path chapters) {
        Map<String, CompoundTag> out = new HashMap<>();

        // Without a chapters folder the map is empty, so every quest compares as declaring no
        // dependencies.
        if (!Files.isDirectory(chapters)) {
            return out;
        }

        try (Stream<Path> files = Files.list(chapters)) {
            for (Path path : files.filter(p -> p.toString().endsWith(".snbt")).toList()) {
                SNBTCompoundTag tag = SNBT.read(path);
                // A file SNBT can't read is skipped, not reported.
                if (tag == null) {
                    continue;
                }

                ListTag quests = tag.getList("quests", Tag.TAG_COMPOUND);

                for (int i = 0; i < quests.size(); i++) {
                    // Keyed by the written id. A repeated id keeps whichever file is listed last,
                    // and Files.list gives no set order.
                    out.put(quests.getCompound(i).getString("id"), quests.getCompound(i));
                }
            }
        } catch (IOException e) {
            // A listing failure stops the whole load instead of becoming a problem entry.
            throw new IllegalStateException("can't list " + chapters, e);
        }

        return out;
    }
}
