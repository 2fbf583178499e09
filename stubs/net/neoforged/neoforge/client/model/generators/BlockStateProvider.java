// Stand-in for NeoForge's BlockStateProvider, which is not served here: the methods this mod's provider
// calls; running it writes each block's states to assets/<ns>/blockstates/<block>.json, the block models
// built and the block items' models.
package net.neoforged.neoforge.client.model.generators;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

/**
 * Variant builders are gathered per block, in first-use order, while the subclass's
 * registerStatesAndModels runs. Run then saves the block models, the item models and one
 * blockstate file per block, and its future completes when all of these writes do. Unlike
 * NeoForge's provider, run does not clear models or registered blocks from an earlier run first.
 */
public abstract class BlockStateProvider implements DataProvider {
    private final PackOutput output;
    private final String modid;
    private final BlockModelProvider models;
    private final ModelProvider itemModels;
    private final Map<Block, VariantBlockStateBuilder> registeredBlocks = new LinkedHashMap<>();

    public BlockStateProvider(PackOutput output, String modid, ExistingFileHelper existingFileHelper) {
        this.output = output;
        this.modid = modid;
        this.models = new BlockModelProvider(output, modid, existingFileHelper);
        this.itemModels = new ModelProvider(output, modid, existingFileHelper) { };
    }

    protected abstract void registerStatesAndModels();

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        registerStatesAndModels();
        List<CompletableFuture<?>> writes = new ArrayList<>(List.of(models.save(cache), itemModels.save(cache)));
        registeredBlocks.forEach((block, states) -> {
            writes.add(DataProvider.saveStable(cache, states.toJson(),
                    output.json("assets", BuiltInRegistries.BLOCK.getKey(block), "blockstates")));
        });
        return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
    }

    @Override
    public String getName() {
        return "Block States: " + modid;
    }

    public BlockModelProvider models() {
        return models;
    }

    public ResourceLocation modLoc(String path) {
        return ResourceLocation.fromNamespaceAndPath(modid, path);
    }

    public ModelFile cubeAll(Block block) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        return models.cubeAll(id.getPath(),
                ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath()));
    }

    public VariantBlockStateBuilder getVariantBuilder(Block block) {
        return registeredBlocks.computeIfAbsent(block, VariantBlockStateBuilder::new);
    }

    public void horizontalBlock(Block block, ModelFile model) {
        horizontalBlock(block, state -> model);
    }

    /** Each state's model, turned from north to the state's facing. */
    public void horizontalBlock(Block block, Function<BlockState, ModelFile> modelFunc) {
        getVariantBuilder(block).forAllStates(state -> ConfiguredModel.builder().modelFile(modelFunc.apply(state))
                .rotationY(((int) state.getValue(BlockStateProperties.HORIZONTAL_FACING).toYRot() + 180) % 360)
                .build());
    }

    public void simpleBlock(Block block, ModelFile model) {
        getVariantBuilder(block).setModels(ConfiguredModel.builder().modelFile(model).build());
    }

    /** The block's item model: the model as parent. */
    public void simpleBlockItem(Block block, ModelFile model) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        itemModels.withParent(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "item/" + id.getPath()),
                model.getLocation().toString(), null, null);
    }

    public void simpleBlockWithItem(Block block, ModelFile model) {
        simpleBlock(block, model);
        simpleBlockItem(block, model);
    }
}
