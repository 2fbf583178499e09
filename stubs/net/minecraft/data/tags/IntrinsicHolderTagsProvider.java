// Stand-in for Minecraft's IntrinsicHolderTagsProvider, which is not served here: tag() and its appender,
// which adds elements by their registry id.
package net.minecraft.data.tags;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.PackOutput;
import net.minecraft.tags.TagKey;

/**
 * Takes no registry key or key-extracting function, unlike Minecraft's; add finds each element's
 * id in the registry that the tag names.
 */
public abstract class IntrinsicHolderTagsProvider<T> extends TagsProvider<T> {
    protected IntrinsicHolderTagsProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> lookup) {
        super(output, lookup);
    }

    /** A repeated key appends to the same entry list. */
    @SuppressWarnings("unchecked")
    protected IntrinsicTagAppender<T> tag(TagKey<T> tag) {
        return new IntrinsicTagAppender<>((Registry<T>) BuiltInRegistries.REGISTRY.get(tag.registry().location()),
                builders.computeIfAbsent(tag, k -> new ArrayList<>()));
    }

    public static class IntrinsicTagAppender<T> {
        private final Registry<T> registry;
        private final List<String> entries;

        IntrinsicTagAppender(Registry<T> registry, List<String> entries) {
            this.registry = registry;
            this.entries = entries;
        }

        @SafeVarargs
        public final IntrinsicTagAppender<T> add(T... values) {
            for (T value : values) entries.add(registry.getKey(value).toString());
            return this;
        }

        public IntrinsicTagAppender<T> addTag(TagKey<T> tag) {
            entries.add("#" + tag.location());
            return this;
        }
    }
}
