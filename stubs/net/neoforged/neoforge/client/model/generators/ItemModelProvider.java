// Stand-in for NeoForge's ItemModelProvider, which is not served here: the methods this mod's provider
// calls; running it writes the models built (textures checked).
package net.neoforged.neoforge.client.model.generators;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

public abstract class ItemModelProvider extends ModelProvider implements DataProvider {
    public ItemModelProvider(PackOutput output, String modid, ExistingFileHelper existingFileHelper) {
        super(output, modid, existingFileHelper);
    }

    protected abstract void registerModels();

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        registerModels();
        return save(cache);
    }

    @Override
    public String getName() {
        return "Item Models: " + modid;
    }

    /** A flat item model on the texture item/<path>. */
    public ItemModelBuilder basicItem(ResourceLocation item) {
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(item.getNamespace(), "item/" + item.getPath());
        return new ItemModelBuilder(location, withParent(location, "minecraft:item/generated", "layer0", location));
    }

    public ItemModelBuilder basicItem(Item item) {
        return basicItem(BuiltInRegistries.ITEM.getKey(item));
    }
}
