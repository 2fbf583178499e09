// Stand-in for Minecraft's ReloadableServerRegistries, which is not served here: loot tables by key, read
// from data/<ns>/loot_table/, and NeoForge's global loot modifiers, read as NeoForge reads them and applied
// to every roll.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;

public class ReloadableServerRegistries {
    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();
        private final List<IGlobalLootModifier> lootModifiers = new ArrayList<>();

        /** The table; one the data lacks rolls empty, but still by its id, so the modifiers see it. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.getOrDefault(key, LootTable.empty(key.location()));
        }

        /** Reads the loot tables, then the loot modifiers that neoforge:loot_modifiers/global_loot_modifiers lists. */
        public void reload(ResourceManager resources) {
            lootTables.clear();
            lootModifiers.clear();
            SimpleJsonResourceReloadListener.scan(resources, "loot_table", new Gson()).forEach((id, json) -> {
                read(id, json, LootTable.CODEC).ifPresent(table -> {
                    table.setLootTableId(id);
                    lootTables.put(ResourceKey.create(Registries.LOOT_TABLE, id), table);
                });
            });
            // Each pack's list adds its entries; one with replace drops the lists of the packs below it.
            Set<ResourceLocation> entries = new LinkedHashSet<>();
            ResourceLocation lists = ResourceLocation.fromNamespaceAndPath("neoforge", "loot_modifiers/global_loot_modifiers.json");
            for (Resource resource : resources.getResourceStack(lists)) {
                JsonObject list = json(resource).getAsJsonObject();
                if (list.has("replace") && list.get("replace").getAsBoolean()) {
                    entries.clear();
                }
                list.getAsJsonArray("entries").forEach(e -> entries.add(ResourceLocation.parse(e.getAsString())));
            }
            for (ResourceLocation entry : entries) {
                ResourceLocation file = ResourceLocation.fromNamespaceAndPath(entry.getNamespace(),
                        "loot_modifiers/" + entry.getPath() + ".json");
                List<Resource> stack = resources.getResourceStack(file);
                if (!stack.isEmpty()) {
                    read(file, json(stack.getLast()), IGlobalLootModifier.DIRECT_CODEC).ifPresent(lootModifiers::add);
                }
            }
        }

        /** The loot after each global loot modifier in turn, as NeoForge applies them to every roll. */
        public ObjectArrayList<ItemStack> modifyLoot(ObjectArrayList<ItemStack> loot, LootContext context) {
            for (IGlobalLootModifier modifier : lootModifiers) {
                loot = modifier.apply(loot, context);
            }
            return loot;
        }

        private static <T> Optional<T> read(ResourceLocation file, JsonElement json, Codec<T> codec) {
            return codec.parse(JsonOps.INSTANCE, json).resultOrPartial(error -> System.err.println(file + ": " + error));
        }

        private static JsonElement json(Resource resource) {
            try (Reader reader = resource.openAsReader()) {
                return JsonParser.parseReader(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
