// Stand-in for Minecraft's Registry, which is not served here: ids and values kept in maps; tags bound from
// data/<ns>/tags/<registry path>/ on the classpath when first asked for.
package net.minecraft.core;

import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    @Nullable
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new IdentityHashMap<>();
    @Nullable
    private Map<ResourceLocation, Set<ResourceLocation>> tags;

    public Registry(ResourceKey<? extends Registry<T>> key, @Nullable ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        if (registry.byId.putIfAbsent(id, value) != null) {
            throw new IllegalStateException("Duplicate id " + id + " in " + registry.key.location());
        }
        registry.ids.put(value, id);
        return value;
    }

    /** An entry by its id. */
    public Codec<T> byNameCodec() {
        return ResourceLocation.CODEC.comapFlatMap(id -> containsKey(id) ? DataResult.success(get(id))
                : DataResult.error(() -> "Unknown id " + id + " in " + key.location()), this::getKey);
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Nullable
    public T get(ResourceLocation id) {
        T value = byId.get(id);
        return value == null && defaultKey != null ? byId.get(defaultKey) : value;
    }

    @Nullable
    public ResourceLocation getKey(T value) {
        return ids.getOrDefault(value, defaultKey);
    }

    public Set<ResourceLocation> keySet() {
        return byId.keySet();
    }

    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return byId.entrySet().stream()
                .map(e -> new AbstractMap.SimpleImmutableEntry<>(ResourceKey.create(key, e.getKey()), e.getValue()))
                .collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }

    public int size() {
        return byId.size();
    }

    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        Set<ResourceLocation> members = tags().get(tag.location());
        // Holds only a size here, while Minecraft's named set also gives its entries.
        return members == null ? Optional.empty() : Optional.of(members::size);
    }

    public Stream<TagKey<T>> getTagNames() {
        return tags().keySet().stream().map(id -> TagKey.create(key, id));
    }

    public Stream<Pair<TagKey<T>, HolderSet.Named<T>>> getTags() {
        return tags().entrySet().stream()
                .map(e -> Pair.of(TagKey.create(key, e.getKey()), (HolderSet.Named<T>) e.getValue()::size));
    }

    /** What ItemStack.is(TagKey) and BlockState.is(TagKey) ask. */
    public boolean isInTag(TagKey<T> tag, T value) {
        return tags().getOrDefault(tag.location(), Set.of()).contains(getKey(value));
    }

    /**
     * Reads every tag file of this registry, all packs' files of one tag merged, "#tag" entries resolved.
     * The game's and NeoForge's own tags (minecraft:, c:) come from stubs/data/, with only the items
     * the mod's recipes take.
     */
    private synchronized Map<ResourceLocation, Set<ResourceLocation>> tags() {
        // Read once and kept here, unlike Minecraft, which rebinds tags on every data reload.
        if (tags == null) {
            String dir = "tags/" + key.location().getPath();
            ResourceManager resources = new ClasspathResourceManager("data");
            Map<ResourceLocation, List<String>> raw = new HashMap<>();
            for (ResourceLocation file : resources.listResources(dir, id -> id.getPath().endsWith(".json")).keySet()) {
                List<String> entries = raw.computeIfAbsent(ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                        file.getPath().substring(dir.length() + 1, file.getPath().length() - 5)), k -> new ArrayList<>());
                for (Resource resource : resources.getResourceStack(file)) {
                    try (var reader = resource.openAsReader()) {
                        // Each entry must be a plain string and "replace" is ignored here, while
                        // Minecraft also takes {"id", "required"} objects and lets "replace" drop
                        // lower packs' entries.
                        JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("values")
                                .forEach(e -> entries.add(e.getAsString()));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            }
            tags = new TreeMap<>();
            raw.keySet().forEach(id -> tags.put(id, resolve(raw, id, new HashSet<>())));
        }
        return tags;
    }

    private static Set<ResourceLocation> resolve(Map<ResourceLocation, List<String>> raw, ResourceLocation id,
                                                 Set<ResourceLocation> seen) {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        // A cycle or an unknown "#tag" just adds nothing here, whereas Minecraft fails to load
        // such a tag.
        if (seen.add(id)) {
            for (String entry : raw.getOrDefault(id, List.of())) {
                if (entry.startsWith("#")) {
                    out.addAll(resolve(raw, ResourceLocation.parse(entry.substring(1)), seen));
                } else {
                    out.add(ResourceLocation.parse(entry));
                }
            }
        }
        return out;
    }
}
