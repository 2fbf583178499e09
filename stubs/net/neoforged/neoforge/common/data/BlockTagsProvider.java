// Stand-in for NeoForge's BlockTagsProvider, which is not served here: the constructor this mod's provider calls.
package net.neoforged.neoforge.common.data;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.minecraft.data.tags.IntrinsicHolderTagsProvider;
import net.minecraft.world.level.block.Block;

public abstract class BlockTagsProvider extends IntrinsicHolderTagsProvider<Block> {
    public BlockTagsProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> lookup, String modId,
                             ExistingFileHelper existingFileHelper) {
        // modId and existingFileHelper are dropped in this stub; NeoForge's constructor passes
        // both on.
        super(output, lookup);
    }
}
