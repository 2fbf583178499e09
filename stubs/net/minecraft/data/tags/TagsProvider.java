// Stand-in for Minecraft's TagsProvider, which is not served here: the provider shape this mod's tag
// providers use; running it writes nothing.
package net.minecraft.data.tags;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;

public abstract class TagsProvider<T> implements DataProvider {
    protected abstract void addTags(HolderLookup.Provider provider);

    @Override
    public CompletableFuture<?> run(CachedOutput output) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public String getName() {
        return "Tags";
    }

    public CompletableFuture<TagLookup<T>> contentsGetter() {
        return CompletableFuture.completedFuture(null);
    }

    public interface TagLookup<T> {
    }
}
