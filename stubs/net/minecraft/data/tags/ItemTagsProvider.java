// Stand-in for Minecraft's ItemTagsProvider, which is not served here: the constructor this mod's provider
// calls; it runs once the block tags it is handed are finished.
package net.minecraft.data.tags;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.PackOutput;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

public abstract class ItemTagsProvider extends IntrinsicHolderTagsProvider<Item> {
    private final CompletableFuture<TagsProvider.TagLookup<Block>> blockTags;

    /**
     * modId and existingFileHelper are ignored in this stub. NeoForge uses the helper to check
     * that referenced tags exist.
     */
    public ItemTagsProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> lookup,
                            CompletableFuture<TagsProvider.TagLookup<Block>> blockTags, String modId,
                            ExistingFileHelper existingFileHelper) {
        super(output, lookup);
        this.blockTags = blockTags;
    }

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        return blockTags.thenCompose(blocks -> super.run(cache));
    }
}
