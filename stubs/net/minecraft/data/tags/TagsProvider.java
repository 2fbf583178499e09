// Stand-in for Minecraft's TagsProvider, which is not served here: keeps the entries the mod's tag
// providers add and, when run, writes each tag to data/<ns>/tags/<registry>/<path>.json as {"values":[...]}.
package net.minecraft.data.tags;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.tags.TagKey;

public abstract class TagsProvider<T> implements DataProvider {
    private final PackOutput output;
    private final CompletableFuture<HolderLookup.Provider> lookup;
    /** Entries per tag: element ids, or "#ns:path" for a nested tag. */
    protected final Map<TagKey<T>, List<String>> builders = new LinkedHashMap<>();
    private final CompletableFuture<TagLookup<T>> contents = new CompletableFuture<>();

    protected TagsProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> lookup) {
        this.output = output;
        this.lookup = lookup;
    }

    protected abstract void addTags(HolderLookup.Provider provider);

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        return lookup.thenCompose(provider -> {
            addTags(provider);
            contents.complete(tag -> Optional.ofNullable(builders.get(tag)));
            List<CompletableFuture<?>> writes = new ArrayList<>();
            // Unlike Minecraft, entries are written without checking that each element or nested
            // tag they name exists.
            builders.forEach((tag, entries) -> {
                JsonArray values = new JsonArray();
                entries.forEach(values::add);
                JsonObject json = new JsonObject();
                json.add("values", values);
                writes.add(DataProvider.saveStable(cache, json, output.json("data", tag.location(),
                        "tags/" + tag.registry().location().getPath())));
            });
            return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
        });
    }

    @Override
    public String getName() {
        return "Tags";
    }

    /** This provider's finished tags, once it has run. */
    public CompletableFuture<TagLookup<T>> contentsGetter() {
        return contents;
    }

    public interface TagLookup<T> extends Function<TagKey<T>, Optional<List<String>>> {
    }
}
