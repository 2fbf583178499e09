/*
 * Registers the mod's data generators on the data-gen event. Each generator is a nested provider
 * that overrides the one hook its base class calls when the generator runs. Client-side output is
 * blockstates, models, item models and the English language file. Server-side output is block and
 * item tags, block loot tables, recipes, a global loot modifier, advancements, the guide and the
 * instrument datapack registry. The block tags provider is created first so that its tag contents
 * can be passed to the item tags provider. Almost every provider reads registered blocks and items
 * through .get(), so generation relies on registration having finished.
 */
package de.pelderix.groovy.datagen;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.broadcast.BroadcastRegistry;
import de.pelderix.groovy.comfort.CoffeeMugBlock;
import de.pelderix.groovy.comfort.ComfortRegistry;
import de.pelderix.groovy.comfort.CouchBlock;
import de.pelderix.groovy.config.ConfigCondition;
import de.pelderix.groovy.datagen.guide.Guide;
import de.pelderix.groovy.datagen.guide.GuideProvider;
import de.pelderix.groovy.instrument.InstrumentRegistry;
import de.pelderix.groovy.live.LiveText;
import de.pelderix.groovy.onair.OnAirRegistry;
import de.pelderix.groovy.onair.TallyBlock;
import de.pelderix.groovy.rack.RackRegistry;
import de.pelderix.groovy.radio.RadioBlock;
import de.pelderix.groovy.registry.ModRegistry;
import de.pelderix.groovy.song.SongRegistry;
import de.pelderix.groovy.song.TapeCopyRecipe;
import de.pelderix.groovy.station.AntennaMastBlock;
import de.pelderix.groovy.station.RedstoneMode;
import de.pelderix.groovy.station.StationBlock;
import de.pelderix.groovy.synth.SynthRegistry;
import de.pelderix.groovy.synth.SynthText;
import de.pelderix.groovy.walls.DeskLampBlock;
import de.pelderix.groovy.walls.FloorLampBlock;
import de.pelderix.groovy.walls.WallsRegistry;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.advancements.critereon.StatePropertiesPredicate;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.data.PackOutput;
import net.minecraft.data.loot.BlockLootSubProvider;
import net.minecraft.data.recipes.RecipeCategory;
import net.minecraft.data.recipes.RecipeOutput;
import net.minecraft.data.recipes.RecipeProvider;
import net.minecraft.data.recipes.SpecialRecipeBuilder;
import net.minecraft.data.tags.ItemTagsProvider;
import net.minecraft.data.tags.TagsProvider;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.predicates.LootItemBlockStatePropertyCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.neoforge.client.model.generators.BlockStateProvider;
import net.neoforged.neoforge.client.model.generators.ConfiguredModel;
import net.neoforged.neoforge.client.model.generators.ItemModelProvider;
import net.neoforged.neoforge.common.data.AdvancementProvider;
import net.neoforged.neoforge.common.data.BlockTagsProvider;
import net.neoforged.neoforge.common.data.DatapackBuiltinEntriesProvider;
import net.neoforged.neoforge.common.data.LanguageProvider;
import net.neoforged.neoforge.data.event.GatherDataEvent;

/**
 * Data generation: models, tags, loot, recipes, loot modifiers and English text.
 */
public final class GroovyDataGen {
    /**
     * Holds only static members and nested providers, so no instance is made.
     */
    private GroovyDataGen() {}

    /**
     * Wires every provider into the event's generator. The includeClient and includeServer flags
     * decide, per provider, whether it runs, so a server-only run skips models and language and a
     * client-only run skips data. The guide provider writes outside the generated output: with an
     * output folder of src/generated/resources, two getParent calls reach src, and resolving
     * main/resources gives src/main/resources. The datapack entries provider builds only the
     * instrument registry, from InstrumentRegistry::bootstrap, and writes entries only for the
     * groovy namespace.
     */
    public static void gather(GatherDataEvent event) {
        var out = event.getGenerator().getPackOutput();
        var files = event.getExistingFileHelper();
        var lookup = event.getLookupProvider();
        var gen = event.getGenerator();
        // Blockstates, models and language are assets, so these three are gated on the client
        // flag. All providers share one PackOutput, so every file lands under one output root.
        gen.addProvider(event.includeClient(), new States(out, files));
        gen.addProvider(event.includeClient(), new ItemModels(out, files));
        gen.addProvider(event.includeClient(), new English(out));
        // addProvider returns the provider it was given. It is kept here because the item tags
        // provider needs this block tags provider's contents future.
        var blocks = gen.addProvider(event.includeServer(),
                new BlockTagsGen(out, lookup, files));
        // contentsGetter hands over the finished block tags, which would let an item tags provider
        // copy block tags into item tags; this one only adds tags of its own.
        gen.addProvider(event.includeServer(), new ItemTagsGen(
                out, lookup, blocks.contentsGetter(), files));
        // The empty set means no loot table is required beyond those the sub-provider produces.
        // Loot::new fits the sub-provider factory because Loot's only constructor takes the
        // registry lookup. LootContextParamSets.BLOCK validates the tables as block drops.
        gen.addProvider(event.includeServer(), new net.minecraft.data.loot.LootTableProvider(
                out, Set.of(), List.of(new net.minecraft.data.loot.LootTableProvider.SubProviderEntry(
                        Loot::new, LootContextParamSets.BLOCK)), lookup));
        // Recipes and loot modifiers both receive the registry lookup future that the event
        // supplies.
        gen.addProvider(event.includeServer(), new Recipes(out, lookup));
        gen.addProvider(event.includeServer(), new LootModifiers(out, lookup));
        // The advancements come from one GroovyAdvancements generator, which NeoForge's
        // AdvancementProvider runs with the lookup and the file helper.
        gen.addProvider(event.includeServer(),
                new AdvancementProvider(out, lookup, files, List.of(new GroovyAdvancements())));
        // The guide is written into the source tree (main/resources), not the generated output.
        gen.addProvider(event.includeServer(), new GuideProvider(out, out.getOutputFolder()
                .getParent().getParent().resolve("main/resources")));
        // Datapack registries the mod adds itself: the instruments.
        gen.addProvider(event.includeServer(), new DatapackBuiltinEntriesProvider(
                out, lookup,
                new RegistrySetBuilder().add(InstrumentRegistry.KEY, InstrumentRegistry::bootstrap),
                Set.of("groovy")));
    }

    static final class States extends BlockStateProvider {
        States(net.minecraft.data.PackOutput out, net.neoforged.neoforge.common.data.ExistingFileHelper f) {
            // The groovy namespace is both where the blockstates are written and what modLoc
            // resolves model paths against. getExistingFile checks each model it reads against the
            // file helper.
            super(out, "groovy", f);
        }

        @Override
        protected void registerStatesAndModels() {
            // Each helper writes files for its own group of blocks, and no two helpers touch the
            // same block, so the call order has no effect on the output.
            stationStates();
            radioStates();
            synthesizerStates();
            onAirStates();
            rackStates();
            comfortStates();
            wallsStates();
        }

        /** Station and mast. */
        private void stationStates() {
            // Both station models are looked up once and shared by every state the lambda below
            // visits.
            var station = models().getExistingFile(modLoc("block/broadcast_station"));
            var stationOn = models().getExistingFile(modLoc("block/broadcast_station_on"));
            // For each state the LIT value picks the model, and horizontalBlock then adds the turn
            // for the facing, so the lit and unlit models both rotate with the block.
            horizontalBlock(BroadcastRegistry.STATION.get(), s -> s.getValue(StationBlock.LIT) ? stationOn : station);
            // The item model is the unlit station model, so the item never shows the lit look.
            simpleBlockItem(BroadcastRegistry.STATION.get(), station);

            var segment = models().getExistingFile(modLoc("block/antenna_mast"));
            var top = models().getExistingFile(modLoc("block/antenna_mast_top"));
            // The mast gets no rotation. Every state maps to one of two models by TOP alone, so
            // the top model shows only on states whose TOP is true.
            getVariantBuilder(BroadcastRegistry.ANTENNA_MAST.get()).forAllStates(s ->
                    ConfiguredModel.builder().modelFile(s.getValue(AntennaMastBlock.TOP) ? top : segment).build());
            // The inventory item shows the top segment rather than a plain segment.
            simpleBlockItem(BroadcastRegistry.ANTENNA_MAST.get(), top);
        }

        /** Radio. */
        private void radioStates() {
            var off = models().getExistingFile(modLoc("block/radio"));
            var on = models().getExistingFile(modLoc("block/radio_on"));
            // The radio follows the station's pattern: LIT picks radio_on or radio,
            // horizontalBlock turns it, and the item uses the off model.
            horizontalBlock(BroadcastRegistry.RADIO.get(), s -> s.getValue(RadioBlock.LIT) ? on : off);
            simpleBlockItem(BroadcastRegistry.RADIO.get(), off);
        }

        private void synthesizerStates() {
            var synth = models().getExistingFile(modLoc("block/synthesizer"));
            // The synthesizer has one model for every state; this overload of horizontalBlock
            // still rotates that model by facing.
            horizontalBlock(SynthRegistry.SYNTHESIZER.get(), synth);
            simpleBlockItem(SynthRegistry.SYNTHESIZER.get(), synth);
        }

        private void onAirStates() {
            var sign = models().getExistingFile(modLoc("block/on_air_sign"));
            var signOn = models().getExistingFile(modLoc("block/on_air_sign_on"));
            // The sign and the microphone both read the shared TallyBlock.LIT property. Both
            // blocks therefore need it in their state definitions, or getValue throws while the
            // states are walked.
            horizontalBlock(OnAirRegistry.ON_AIR_SIGN.get(), s -> s.getValue(TallyBlock.LIT) ? signOn : sign);
            simpleBlockItem(OnAirRegistry.ON_AIR_SIGN.get(), sign);

            var mic = models().getExistingFile(modLoc("block/broadcast_microphone"));
            var micOn = models().getExistingFile(modLoc("block/broadcast_microphone_on"));
            // As with the sign, the microphone item uses the unlit model.
            horizontalBlock(OnAirRegistry.BROADCAST_MICROPHONE.get(),
                    s -> s.getValue(TallyBlock.LIT) ? micOn : mic);
            simpleBlockItem(OnAirRegistry.BROADCAST_MICROPHONE.get(), mic);
        }

        private void rackStates() {
            var rack = models().getExistingFile(modLoc("block/cassette_rack"));
            // One rack model, turned by facing, serves every rack state.
            horizontalBlock(RackRegistry.CASSETTE_RACK.get(), rack);
            simpleBlockItem(RackRegistry.CASSETTE_RACK.get(), rack);

            var body = models().getExistingFile(modLoc("block/monitor_speaker_body"));
            // The speaker block uses the body model, while its item uses a separate
            // monitor_speaker model, so the two can look different.
            horizontalBlock(RackRegistry.MONITOR_SPEAKER.get(), body);
            simpleBlockItem(RackRegistry.MONITOR_SPEAKER.get(),
                    models().getExistingFile(modLoc("block/monitor_speaker")));
        }

        private void comfortStates() {
            // One model per couch shape, turned to the block's facing.
            var couch = (CouchBlock) ComfortRegistry.STUDIO_COUCH.get();
            // Builds one variant per couch state. The SHAPE value's serialized name picks the
            // model, for example studio_couch_single, and the facing sets the turn. The turn adds
            // 180 to the facing's yaw: north (180) gives 0, south (0) gives 180, west (90) gives
            // 270, and east (270) gives 90. This is the same offset horizontalBlock applies by
            // default. A shape with no matching model file makes getExistingFile fail during
            // generation.
            getVariantBuilder(couch).forAllStates(s -> ConfiguredModel.builder()
                    .modelFile(models().getExistingFile(
                            modLoc("block/studio_couch_" + s.getValue(CouchBlock.SHAPE).getSerializedName())))
                    .rotationY(((int) s.getValue(CouchBlock.FACING).toYRot() + 180) % 360)
                    .build());
            // The couch item takes the single-section model.
            simpleBlockItem(couch, models().getExistingFile(modLoc("block/studio_couch_single")));

            // One model per mug count; waterlogging doesn't change the model.
            var mug = (CoffeeMugBlock) ComfortRegistry.COFFEE_MUG.get();
            // forAllStatesExcept drops WATERLOGGED from the variant keys, so wet and dry states
            // share one entry. The MUGS count becomes the model suffix: MUGS 2 resolves
            // block/coffee_mug_2. The turn follows the couch's rule, so a mug facing east (270)
            // gets (270 + 180) % 360 = 90. Each count the property allows needs its own model
            // file.
            getVariantBuilder(mug)
                    .forAllStatesExcept(s -> ConfiguredModel.builder()
                                    .modelFile(models().getExistingFile(
                                            modLoc("block/coffee_mug_" + s.getValue(CoffeeMugBlock.MUGS))))
                                    .rotationY(((int) s.getValue(CoffeeMugBlock.FACING).toYRot() + 180) % 360)
                                    .build(),
                            CoffeeMugBlock.WATERLOGGED);
        }

        private void wallsStates() {
            // Each foam is a plain cube with its own texture.
            for (var foam : WallsRegistry.foams()) {
                // cubeAll generates a full-cube model named after the block, with that block's
                // texture on all six faces. simpleBlockWithItem then writes the blockstate and an
                // item model that points at it. A new entry in foams() is picked up here
                // automatically, but it needs its own texture.
                simpleBlockWithItem(foam.get(), cubeAll(foam.get()));
            }

            // The rug uses the vanilla carpet model shape.
            var rug = WallsRegistry.STUDIO_RUG.get();
            // carpet() generates a model called studio_rug from the vanilla carpet parent,
            // textured with block/studio_rug. The block and its item both use this model.
            simpleBlockWithItem(rug, models().carpet("studio_rug", modLoc("block/studio_rug")));

            // Desk lamp: separate models for off and on.
            var lampOff = models().getExistingFile(modLoc("block/desk_lamp"));
            var lampOn = models().getExistingFile(modLoc("block/desk_lamp_on"));
            // As with the radio, LIT chooses desk_lamp_on or desk_lamp, and horizontalBlock turns
            // the model by facing.
            horizontalBlock(WallsRegistry.DESK_LAMP.get(), s -> s.getValue(DeskLampBlock.LIT) ? lampOn : lampOff);
            simpleBlockItem(WallsRegistry.DESK_LAMP.get(), lampOff);

            // Floor lamp: one model for the lower half, the upper half has one per lit state.
            var lower = models().getExistingFile(modLoc("block/floor_lamp_lower"));
            var upper = models().getExistingFile(modLoc("block/floor_lamp_upper"));
            var upperOn = models().getExistingFile(modLoc("block/floor_lamp_upper_on"));
            // Walks every floor lamp state without rotation. The lower half always gets
            // floor_lamp_lower, lit or not; only the upper half switches, to floor_lamp_upper_on
            // when LIT is true. No item model is written here; the floor lamp item gets a flat
            // sprite in ItemModels instead.
            getVariantBuilder(WallsRegistry.FLOOR_LAMP.get()).forAllStates(s -> {
                boolean bottom = s.getValue(FloorLampBlock.HALF) == DoubleBlockHalf.LOWER;
                boolean lit = s.getValue(FloorLampBlock.LIT);
                return ConfiguredModel.builder().modelFile(bottom ? lower : lit ? upperOn : upper).build();
            });
        }
    }

    static final class ItemModels extends ItemModelProvider {
        ItemModels(net.minecraft.data.PackOutput out, net.neoforged.neoforge.common.data.ExistingFileHelper f) {
            // Item models go under the groovy namespace. basicItem expects a texture item/<name>
            // for each item it models.
            super(out, "groovy", f);
        }

        @Override
        protected void registerModels() {
            // Order matters only inside pocketRadio, where the lit model must be built before the
            // override names it.
            tapeModels();
            // Flat item sprites for the mug and the floor lamp
            basicItem(ComfortRegistry.COFFEE_MUG_ITEM.get());
            basicItem(WallsRegistry.FLOOR_LAMP_ITEM.get());
            pocketRadio();
        }

        /**
         * Builds a plain generated model, pocket_radio_on, then the pocket radio's own model with
         * one override. When the item's groovy:on property reads 1.0 or more, the client swaps in
         * the lit model; below that, the base sprite shows. The override can only match if the
         * client registers an item property under that same id.
         */
        private void pocketRadio() {
            // The groovy:on predicate switches to the lit sprite
            var on = basicItem(Groovy.id("pocket_radio_on"));
            basicItem(BroadcastRegistry.POCKET_RADIO.get()).override()
                    .predicate(Groovy.id("on"), 1.0f)
                    .model(on)
                    .end();
        }

        /** Tape item models. */
        private void tapeModels() {
            // Both tapes use a flat sprite named after the item.
            basicItem(SongRegistry.BLANK_TAPE.get());
            basicItem(SongRegistry.TAPE.get());
        }
    }

    /** Blocks that hold valuables: immune to the wither, the dragon and Create's breakers. */
    public static final TagKey<net.minecraft.world.level.block.Block> HOLDS_VALUE =
            TagKey.create(net.minecraft.core.registries.Registries.BLOCK, Groovy.id("holds_value"));
    /** Create's tag for blocks its machines must not break. */
    public static final TagKey<net.minecraft.world.level.block.Block> CREATE_NON_BREAKABLE =
            TagKey.create(net.minecraft.core.registries.Registries.BLOCK,
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("create", "non_breakable"));

    static final class BlockTagsGen extends BlockTagsProvider {
        BlockTagsGen(PackOutput out, CompletableFuture<HolderLookup.Provider> lookup,
                     net.neoforged.neoforge.common.data.ExistingFileHelper f) {
            // Tags are written under the groovy namespace. The file helper lets tag references be
            // checked against tags that already exist.
            super(out, lookup, "groovy", f);
        }

        @Override
        protected void addTags(HolderLookup.Provider provider) {
            // Repeated tag() calls on one key return the same builder, so the axe and pickaxe
            // entries spread over this method each end up in a single file per tag.
            tag(BlockTags.MINEABLE_WITH_AXE).add(SynthRegistry.SYNTHESIZER.get());
            // Only the station is in HOLDS_VALUE. Any block added to it inherits all three
            // immunities set below.
            tag(HOLDS_VALUE).add(BroadcastRegistry.STATION.get());
            tag(BlockTags.MINEABLE_WITH_PICKAXE)
                    .add(BroadcastRegistry.STATION.get(), BroadcastRegistry.ANTENNA_MAST.get());
            tag(BlockTags.MINEABLE_WITH_AXE).add(BroadcastRegistry.RADIO.get());
            tag(BlockTags.MINEABLE_WITH_PICKAXE).add(
                    OnAirRegistry.ON_AIR_SIGN.get(), OnAirRegistry.BROADCAST_MICROPHONE.get());
            tag(BlockTags.MINEABLE_WITH_AXE).add(
                    RackRegistry.CASSETTE_RACK.get(), RackRegistry.MONITOR_SPEAKER.get());
            tag(BlockTags.MINEABLE_WITH_AXE).add(ComfortRegistry.STUDIO_COUCH.get());
            tag(BlockTags.MINEABLE_WITH_PICKAXE).add(ComfortRegistry.COFFEE_MUG.get());
            // Each foam is added to the hoe tag in turn, so new entries in foams() join it without
            // further edits.
            for (var foam : WallsRegistry.foams()) {
                tag(BlockTags.MINEABLE_WITH_HOE).add(foam.get());
            }
            tag(BlockTags.MINEABLE_WITH_PICKAXE).add(WallsRegistry.DESK_LAMP.get());
            tag(BlockTags.MINEABLE_WITH_AXE).add(WallsRegistry.FLOOR_LAMP.get());
            // Blocks that hold valuables resist the wither and the dragon
            tag(BlockTags.WITHER_IMMUNE).addTag(HOLDS_VALUE);
            // The create-namespace entry is written as that namespace's tag file in this pack. Tag
            // files without replace merge with the other packs' files, so the file loads whether
            // or not that mod is present and joins its list when it is.
            tag(BlockTags.DRAGON_IMMUNE).addTag(HOLDS_VALUE);
            // ...and Create's machines
            tag(CREATE_NON_BREAKABLE).addTag(HOLDS_VALUE);
        }
    }

    static final class ItemTagsGen extends ItemTagsProvider {
        ItemTagsGen(PackOutput out, CompletableFuture<HolderLookup.Provider> lookup,
                    CompletableFuture<TagsProvider.TagLookup<net.minecraft.world.level.block.Block>> blockTags,
                    net.neoforged.neoforge.common.data.ExistingFileHelper f) {
            // blockTags is the block tags provider's contents future, as wired in gather.
            super(out, lookup, blockTags, "groovy", f);
        }

        @Override
        protected void addTags(HolderLookup.Provider provider) {
            // The recorded tape and the blank tape both go into RackRegistry.TAPES.
            tag(RackRegistry.TAPES).add(SongRegistry.TAPE.get(), SongRegistry.BLANK_TAPE.get());
        }
    }

    /** Block loot tables. */
    static final class Loot extends BlockLootSubProvider {
        /**
         * The empty set exempts no item from the explosion condition, so every dropSelf table
         * drops only when the block survives the blast. allFlags enables every feature flag, so no
         * block is skipped as disabled.
         */
        Loot(HolderLookup.Provider registries) {
            super(Set.of(), FeatureFlags.REGISTRY.allFlags(), registries);
        }

        @Override
        protected void generate() {
            // dropSelf gives each block a table that drops one of its own item.
            dropSelf(BroadcastRegistry.STATION.get());
            dropSelf(BroadcastRegistry.ANTENNA_MAST.get());
            dropSelf(BroadcastRegistry.RADIO.get());
            dropSelf(SynthRegistry.SYNTHESIZER.get());
            dropSelf(OnAirRegistry.ON_AIR_SIGN.get());
            dropSelf(OnAirRegistry.BROADCAST_MICROPHONE.get());
            dropSelf(RackRegistry.CASSETTE_RACK.get());
            dropSelf(RackRegistry.MONITOR_SPEAKER.get());
            comfortLoot();
            // Every foam drops itself, iterating foams() just as the models and tags do.
            for (var foam : WallsRegistry.foams()) {
                dropSelf(foam.get());
            }
            dropSelf(WallsRegistry.STUDIO_RUG.get());
            dropSelf(WallsRegistry.DESK_LAMP.get());
            // The floor lamp drops only from its lower half, so it drops once.
            add(WallsRegistry.FLOOR_LAMP.get(), b -> createSinglePropConditionTable(
                    b, FloorLampBlock.HALF, DoubleBlockHalf.LOWER));
        }

        /**
         * Writes the couch and mug tables. The mug table has one pool with one entry, whose base
         * count is 1. For n = 2 and n = 3, a count function sets the count to n only when the
         * block's MUGS equals n. Traced: MUGS 1 matches neither function and drops one mug, MUGS 2
         * drops two, and MUGS 3 drops three. Any other value matches no function and drops one.
         * applyExplosionDecay lets an explosion destroy part of that stack.
         */
        private void comfortLoot() {
            dropSelf(ComfortRegistry.STUDIO_COUCH.get());
            var mug = (CoffeeMugBlock) ComfortRegistry.COFFEE_MUG.get();
            // One mug per mug on the block.
            add(mug, block -> LootTable.lootTable().withPool(
                    LootPool.lootPool().add(applyExplosionDecay(block,
                            LootItem.lootTableItem(block)
                                    .apply(List.of(2, 3), n -> SetItemCountFunction
                                            .setCount(ConstantValue.exactly(n))
                                            .when(LootItemBlockStatePropertyCondition
                                                    .hasBlockStateProperties(block)
                                                    .setProperties(StatePropertiesPredicate.Builder
                                                            .properties().hasProperty(
                                                                    CoffeeMugBlock.MUGS, n)))))))
            );
        }

        /**
         * The base class compares this list with the tables added in generate. It fails the run if
         * a listed block that has a loot table got none here. The list holds every entry in
         * ModRegistry.BLOCKS, so each new block there needs a line in generate or comfortLoot.
         */
        @Override
        protected Iterable<Block> getKnownBlocks() {
            // Every block the mod registers needs a loot table
            return ModRegistry.BLOCKS.getEntries().stream().map(e -> (Block) e.get()).toList();
        }
    }

    /**
     * Writes every crafting recipe. Apart from the blank tape and the tape copy recipe, each one
     * is saved through output.withConditions(ConfigCondition.of(name)). That embeds the condition
     * in the recipe file, so the recipe only loads while the condition holds. A recipe saved
     * without an explicit id takes its result item's id, so two saves for one item would clash.
     */
    static final class Recipes extends RecipeProvider {
        Recipes(PackOutput out, CompletableFuture<HolderLookup.Provider> lookup) {
            // Passes the registry lookup future through to RecipeProvider.
            super(out, lookup);
        }

        @Override
        protected void buildRecipes(RecipeOutput output) {
            // Two iron nuggets, one string and one black dye, all matched by tag, make one blank
            // tape. The recipe unlocks once the player holds any string.
            net.minecraft.data.recipes.ShapelessRecipeBuilder
                    .shapeless(RecipeCategory.MISC, SongRegistry.BLANK_TAPE.get())
                    .requires(net.neoforged.neoforge.common.Tags.Items.NUGGETS_IRON)
                    .requires(net.neoforged.neoforge.common.Tags.Items.NUGGETS_IRON)
                    .requires(net.neoforged.neoforge.common.Tags.Items.STRINGS)
                    .requires(net.neoforged.neoforge.common.Tags.Items.DYES_BLACK)
                    .unlockedBy("has_string", has(net.neoforged.neoforge.common.Tags.Items.STRINGS))
                    .save(output);
            // Tapes are copied by a special recipe
            SpecialRecipeBuilder.special(TapeCopyRecipe::new)
                    .save(output, Groovy.id("tape_copy"));

            // The helper calls are independent, each writing recipes for different items, so
            // reordering them changes nothing.
            broadcastRecipes(output);

            // Three quartz sit on top; the middle row is redstone, note block, redstone; three
            // iron ingots fill the bottom. The result is one synthesizer, and the recipe loads
            // only while the synthesizer switch holds.
            net.minecraft.data.recipes.ShapedRecipeBuilder
                    .shaped(net.minecraft.data.recipes.RecipeCategory.DECORATIONS, SynthRegistry.SYNTHESIZER_ITEM.get())
                    .pattern("QQQ")
                    .pattern("RNR")
                    .pattern("III")
                    .define('Q', net.neoforged.neoforge.common.Tags.Items.GEMS_QUARTZ)
                    .define('R', net.neoforged.neoforge.common.Tags.Items.DUSTS_REDSTONE)
                    .define('N', net.minecraft.world.item.Items.NOTE_BLOCK)
                    .define('I', net.neoforged.neoforge.common.Tags.Items.INGOTS_IRON)
                    .unlockedBy("has_note_block", has(net.minecraft.world.item.Items.NOTE_BLOCK))
                    .save(output.withConditions(ConfigCondition.of("synthesizer")));

            onAirRecipes(output);
            rackRecipes(output);
            comfortRecipes(output);
            wallsRecipes(output);
            radioNetworkRecipes(output);
        }

        /** Pocket radio. */
        private void radioNetworkRecipes(RecipeOutput output) {
            // The top row puts an iron nugget in the right column; below it, copper flanks the
            // note block and then the redstone. The recipe is gated by the pocket_radio switch and
            // unlocked by a note block.
            net.minecraft.data.recipes.ShapedRecipeBuilder
                    .shaped(net.minecraft.data.recipes.RecipeCategory.TOOLS,
                            BroadcastRegistry.POCKET_RADIO.get())
                    .pattern("  I")
                    .pattern("CNC")
                    .pattern("CRC")
                    .define('I', net.neoforged.neoforge.common.Tags.Items.NUGGETS_IRON)
                    .define('C', net.neoforged.neoforge.common.Tags.Items.INGOTS_COPPER)
                    .define('N', net.minecraft.world.item.Items.NOTE_BLOCK)
                    .define('R', net.neoforged.neoforge.common.Tags.Items.DUSTS_REDSTONE)
                    .unlockedBy("has_note_block", has(net.minecraft.world.item.Items.NOTE_BLOCK))
                    .save(output.withConditions(ConfigCondition.of("pocket_radio")));
        }

        private void onAirRecipes(RecipeOutput output) {
            // Iron nuggets fill the top and bottom rows, with red dye either side of a redstone
            // lamp. Six nuggets, two dyes and one lamp make one sign.
            net.minecraft.data.recipes.ShapedRecipeBuilder
                    .shaped(net.minecraft.data.recipes.RecipeCategory.REDSTONE, OnAirRegistry.ON_AIR_SIGN_ITEM.get())
                    .pattern("NNN")
                    .pattern("DLD")
                    .pattern("NNN")
                    .define('N', net.neoforged.neoforge.common.Tags.Items.NUGGETS_IRON)
                    .define('D', net.neoforged.neoforge.common.Tags.Items.DYES_RED)
                    .define('L', net.minecraft.world.item.Items.REDSTONE_LAMP)
                    .unlockedBy("has_redstone_lamp", has(net.minecraft.world.item.Items.REDSTONE_LAMP))
                    .save(output.withConditions(ConfigCondition.of("on_air_sign")));

            // A one-column pattern: iron bars over redstone over an iron ingot. A shaped recipe
            // narrower than the grid fits in any column.
            net.minecraft.data.recipes.ShapedRecipeBuilder
                    .shaped(net.minecraft.data.recipes.RecipeCategory.DECORATIONS,
                            OnAirRegistry.BROADCAST_MICROPHONE_ITEM.get())
                    .pattern("B")
                    .pattern("R")
                    .pattern("I")
                    .define('B', net.minecraft.world.item.Items.IRON_BARS)
                    .define('R', net.neoforged.neoforge.common.Tags.Items.DUSTS_REDSTONE)
                    .define('I', net.neoforged.neoforge.common.Tags.Items.INGOTS_IRON)
                    .unlockedBy("has_iron_bars", has(net.minecraft.world.item.Items.IRON_BARS))
                    .save(output.withConditions(ConfigCondition.of("broadcast_microphone")));
        }

        private void rackRecipes(RecipeOutput output) {
            // Six planks in the outer columns surround a central stick. The recipe unlocks on
            // holding a blank tape, which is not an ingredient.
            net.minecraft.data.recipes.ShapedRecipeBuilder
                    .shaped(net.minecraft.data.recipes.RecipeCategory.DECORATIONS,
                            RackRegistry.CASSETTE_RACK_ITEM.get())
                    .pattern("P P")
                    .pattern("PSP")
                    .pattern("P P")
                    .define('P', net.minecraft.tags.ItemTags.PLANKS)
                    .define('S', net.neoforged.neoforge.common.Tags.Items.RODS_WOODEN)
                    .unlockedBy("has_tape", has(SongRegistry.BLANK_TAPE.get()))
                    .save(output.withConditions(ConfigCondition.of("cassette_rack")));

            // Six planks line the side columns around a note block, redstone and a copper ingot,
            // and the recipe yields two speakers.
            net.minecraft.data.recipes.ShapedRecipeBuilder
                    .shaped(net.minecraft.data.recipes.RecipeCategory.DECORATIONS,
                            RackRegistry.MONITOR_SPEAKER_ITEM.get(), 2)
                    .pattern("PNP")
                    .pattern("PRP")
                    .pattern("PCP")
                    .define('P', net.minecraft.tags.ItemTags.PLANKS)
                    .define('N', net.minecraft.world.item.Items.NOTE_BLOCK)
                    .define('R', net.neoforged.neoforge.common.Tags.Items.DUSTS_REDSTONE)
                    .define('C', net.neoforged.neoforge.common.Tags.Items.INGOTS_COPPER)
                    .unlockedBy("has_note_block", has(net.minecraft.world.item.Items.NOTE_BLOCK))
                    .save(output.withConditions(ConfigCondition.of("monitor_speaker")));
        }

        /**
         * The couch takes four wool in an L shape over two sticks; the mug is shapeless, from a
         * brick and white dye. Each recipe has its own switch.
         */
        private void comfortRecipes(RecipeOutput output) {
            // The couch: wool cushions above wooden rods
            net.minecraft.data.recipes.ShapedRecipeBuilder
                    .shaped(net.minecraft.data.recipes.RecipeCategory.DECORATIONS,
                            ComfortRegistry.STUDIO_COUCH_ITEM.get())
                    .pattern("W  ")
                    .pattern("WWW")
                    .pattern("S S")
                    .define('W', net.minecraft.tags.ItemTags.WOOL)
                    .define('S', net.neoforged.neoforge.common.Tags.Items.RODS_WOODEN)
                    .unlockedBy("has_wool", has(net.minecraft.tags.ItemTags.WOOL))
                    .save(output.withConditions(ConfigCondition.of("studio_couch")));

            net.minecraft.data.recipes.ShapelessRecipeBuilder
                    .shapeless(net.minecraft.data.recipes.RecipeCategory.DECORATIONS,
                            ComfortRegistry.COFFEE_MUG_ITEM.get())
                    .requires(net.neoforged.neoforge.common.Tags.Items.BRICKS_NORMAL)
                    .requires(net.neoforged.neoforge.common.Tags.Items.DYES_WHITE)
                    .unlockedBy("has_brick", has(net.neoforged.neoforge.common.Tags.Items.BRICKS_NORMAL))
                    .save(output.withConditions(ConfigCondition.of("coffee_mug")));
        }

        /** Station, mast and radio. */
        private void broadcastRecipes(RecipeOutput output) {
            // Iron ingots with a copper ingot in the top centre, redstone either side of a note
            // block, and a full iron bottom row make one station.
            net.minecraft.data.recipes.ShapedRecipeBuilder
                    .shaped(net.minecraft.data.recipes.RecipeCategory.REDSTONE, BroadcastRegistry.STATION_ITEM.get())
                    .pattern("ICI")
                    .pattern("RNR")
                    .pattern("III")
                    .define('I', net.neoforged.neoforge.common.Tags.Items.INGOTS_IRON)
                    .define('C', net.neoforged.neoforge.common.Tags.Items.INGOTS_COPPER)
                    .define('R', net.neoforged.neoforge.common.Tags.Items.DUSTS_REDSTONE)
                    .define('N', net.minecraft.world.item.Items.NOTE_BLOCK)
                    .unlockedBy("has_note_block", has(net.minecraft.world.item.Items.NOTE_BLOCK))
                    .save(output.withConditions(ConfigCondition.of("station")));

            // A copper ingot above two iron ingots yields three mast segments. The recipe shares
            // the station switch, so switching the station off also drops it. It unlocks once the
            // player holds a station.
            net.minecraft.data.recipes.ShapedRecipeBuilder
                    .shaped(net.minecraft.data.recipes.RecipeCategory.REDSTONE, BroadcastRegistry.ANTENNA_MAST_ITEM.get(), 3)
                    .pattern(" C ")
                    .pattern(" I ")
                    .pattern(" I ")
                    .define('I', net.neoforged.neoforge.common.Tags.Items.INGOTS_IRON)
                    .define('C', net.neoforged.neoforge.common.Tags.Items.INGOTS_COPPER)
                    .unlockedBy("has_station", has(BroadcastRegistry.STATION_ITEM.get()))
                    .save(output.withConditions(ConfigCondition.of("station")));

            // The radio has its own radio switch, unlike the mast, which uses the station's.
            net.minecraft.data.recipes.ShapedRecipeBuilder
                    .shaped(net.minecraft.data.recipes.RecipeCategory.REDSTONE, BroadcastRegistry.RADIO_ITEM.get())
                    .pattern(" I ")
                    .pattern("PNP")
                    .pattern("PRP")
                    .define('I', net.neoforged.neoforge.common.Tags.Items.INGOTS_IRON)
                    .define('P', net.minecraft.tags.ItemTags.PLANKS)
                    .define('R', net.neoforged.neoforge.common.Tags.Items.DUSTS_REDSTONE)
                    .define('N', net.minecraft.world.item.Items.NOTE_BLOCK)
                    .unlockedBy("has_note_block", has(net.minecraft.world.item.Items.NOTE_BLOCK))
                    .save(output.withConditions(ConfigCondition.of("radio")));
        }

        /** Walls kit. */
        private void wallsRecipes(RecipeOutput output) {
            // Foam: 8 pieces per dye around a wool frame, dye choice selects the variant
            var foams = WallsRegistry.foams();
            // Dye tags in index order, paired with foams() below: index 0 is black, 1 is blue and
            // 2 is red.
            var dyes = List.of(net.neoforged.neoforge.common.Tags.Items.DYES_BLACK,
                    net.neoforged.neoforge.common.Tags.Items.DYES_BLUE,
                    net.neoforged.neoforge.common.Tags.Items.DYES_RED);
            // Foam i takes dye i, so foams() must list its entries in the dye order and must not
            // return more than three, or dyes.get(i) throws. Each recipe is eight wool around one
            // dye for eight foam, all under the one acoustic_foam switch. For example, i = 1 makes
            // eight of the second foam from blue dye.
            for (int i = 0; i < foams.size(); i++) {
                net.minecraft.data.recipes.ShapedRecipeBuilder
                        .shaped(net.minecraft.data.recipes.RecipeCategory.BUILDING_BLOCKS, foams.get(i).get(), 8)
                        .pattern("WWW")
                        .pattern("WDW")
                        .pattern("WWW")
                        .define('W', net.minecraft.tags.ItemTags.WOOL)
                        .define('D', dyes.get(i))
                        .unlockedBy("has_wool", has(net.minecraft.tags.ItemTags.WOOL))
                        .save(output.withConditions(ConfigCondition.of("acoustic_foam")));
            }
            // Rug: two carpets and two dyes make two rugs
            net.minecraft.data.recipes.ShapelessRecipeBuilder
                    .shapeless(net.minecraft.data.recipes.RecipeCategory.DECORATIONS, WallsRegistry.STUDIO_RUG_ITEM.get(), 2)
                    .requires(net.minecraft.tags.ItemTags.WOOL_CARPETS)
                    .requires(net.minecraft.tags.ItemTags.WOOL_CARPETS)
                    .requires(net.neoforged.neoforge.common.Tags.Items.DYES_RED)
                    .requires(net.neoforged.neoforge.common.Tags.Items.DYES_BLUE)
                    .unlockedBy("has_carpet", has(net.minecraft.tags.ItemTags.WOOL_CARPETS))
                    .save(output.withConditions(ConfigCondition.of("studio_rug")));
            // Desk lamp: iron, an iron nugget and glowstone, vanilla materials
            net.minecraft.data.recipes.ShapedRecipeBuilder
                    .shaped(net.minecraft.data.recipes.RecipeCategory.DECORATIONS, WallsRegistry.DESK_LAMP_ITEM.get())
                    .pattern("IG")
                    .pattern("N ")
                    .pattern("I ")
                    .define('I', net.neoforged.neoforge.common.Tags.Items.INGOTS_IRON)
                    .define('G', net.neoforged.neoforge.common.Tags.Items.DUSTS_GLOWSTONE)
                    .define('N', net.neoforged.neoforge.common.Tags.Items.NUGGETS_IRON)
                    .unlockedBy("has_glowstone", has(net.neoforged.neoforge.common.Tags.Items.DUSTS_GLOWSTONE))
                    .save(output.withConditions(ConfigCondition.of("desk_lamp")));
            // Floor lamp: wool shade on a wooden pole
            net.minecraft.data.recipes.ShapedRecipeBuilder
                    .shaped(net.minecraft.data.recipes.RecipeCategory.DECORATIONS, WallsRegistry.FLOOR_LAMP_ITEM.get())
                    .pattern("WGW")
                    .pattern(" S ")
                    .pattern(" I ")
                    .define('W', net.minecraft.tags.ItemTags.WOOL)
                    .define('G', net.neoforged.neoforge.common.Tags.Items.DUSTS_GLOWSTONE)
                    .define('S', net.neoforged.neoforge.common.Tags.Items.RODS_WOODEN)
                    .define('I', net.neoforged.neoforge.common.Tags.Items.INGOTS_IRON)
                    .unlockedBy("has_glowstone", has(net.neoforged.neoforge.common.Tags.Items.DUSTS_GLOWSTONE))
                    .save(output.withConditions(ConfigCondition.of("floor_lamp")));
        }
    }

    /**
     * Global loot modifiers: demo tapes in some vanilla chests.
     */
    static final class LootModifiers extends net.neoforged.neoforge.common.data.GlobalLootModifierProvider {
        /**
         * Writes the demo tape modifier into the groovy namespace.
         */
        LootModifiers(PackOutput output, CompletableFuture<HolderLookup.Provider> registries) {
            super(output, registries, "groovy");
        }

        /** Chance per eligible chest. */
        static final float DEMO_TAPE_CHANCE = 0.20f;

        /** Village houses, dungeons and mineshafts. */
        static final List<ResourceKey<LootTable>> DEMO_TAPE_CHESTS = List.of(
                BuiltInLootTables.VILLAGE_PLAINS_HOUSE,
                BuiltInLootTables.VILLAGE_DESERT_HOUSE,
                BuiltInLootTables.VILLAGE_SAVANNA_HOUSE,
                BuiltInLootTables.VILLAGE_SNOWY_HOUSE,
                BuiltInLootTables.VILLAGE_TAIGA_HOUSE,
                BuiltInLootTables.ABANDONED_MINESHAFT,
                BuiltInLootTables.SIMPLE_DUNGEON);

        /**
         * Builds one modifier with two conditions that must both pass. The loot table id must be
         * one of DEMO_TAPE_CHESTS, and a random roll must land under DEMO_TAPE_CHANCE. A plains
         * village house chest therefore triggers the modifier about one time in five; a table not
         * in the list never does. add also lists demo_tapes in the global loot modifier list, so
         * it gets loaded.
         */
        @Override
        protected void start() {
            // AnyOfCondition takes builders as varargs, so the stream of id conditions is
            // collected into a Builder array. An empty list would give an any-of that never
            // passes.
            var anyChest = net.minecraft.world.level.storage.loot.predicates.AnyOfCondition.anyOf(
                    DEMO_TAPE_CHESTS.stream()
                            .map(id -> net.neoforged.neoforge.common.loot.LootTableIdCondition.builder(id.location()))
                            .<net.minecraft.world.level.storage.loot.predicates.LootItemCondition.Builder>toArray(
                                    net.minecraft.world.level.storage.loot.predicates.LootItemCondition.Builder[]::new));
            // The modifier's constructor takes built conditions, so both are built here. The chest
            // test comes first, ahead of the random roll.
            add("demo_tapes", new de.pelderix.groovy.song.DemoTapeLootModifier(
                    new net.minecraft.world.level.storage.loot.predicates.LootItemCondition[]{
                            anyChest.build(),
                            net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition
                                    .randomChance(DEMO_TAPE_CHANCE).build()}));
        }
    }

    static final class English extends LanguageProvider {
        English(PackOutput out) {
            // Keys go to assets/groovy/lang/en_us.json under the groovy namespace.
            super(out, "groovy", "en_us");
        }

        /**
         * Every key reaches one provider, including keys from SynthText, LiveText and the guide,
         * which receive this::add. LanguageProvider rejects a key added twice, so a key repeated
         * anywhere among them fails the run. For blocks and items, add(object, name) uses the
         * object's description id as the key.
         */
        @Override
        protected void addTranslations() {
            // The creative tab's title key.
            add("itemGroup.groovy", "Groovy");
            // Import diagnostics, one entry per issue code
            for (var code : de.pelderix.groovy.logic.importer.IssueCode.values()) {
                add(code.langKey(), code.english());
            }
            add(SongRegistry.BLANK_TAPE.get(), "Blank Tape");
            add(SongRegistry.TAPE.get(), "Tape");
            // Tooltip keys are plain strings; whatever shows the tooltip must use exactly these
            // keys.
            add("tooltip.groovy.blank_tape", "Label it. You won't remember what 'final_2' was.");
            add("tooltip.groovy.tape", "Side B is for the outtakes.");
            add("tooltip.groovy.synthesizer", "Start with four bars. The rest shows up around three.");
            broadcastEnglish();
            liveEnglish();
            integrationsEnglish();
            onAirEnglish();
            rackEnglish();
            add("groovy.configuration.content", "Content");
            add("groovy.configuration.broadcasts", "Broadcasts");
            add("groovy.configuration.broadcasts.enabled", "Broadcasts on");
            add("groovy.configuration.maxRadios", "Radios heard at once");
            // client commands + audio subtitle
            add("subtitles.groovy.broadcast", "Radio plays");
            // Each %s is filled, in order, by the arguments of the message that uses the key.
            // Changing the count or order of %s here must stay in step with the caller.
            add("commands.groovy.client.demo", "Previewing %s at the listener");
            add("commands.groovy.client.radio", "%s on the air at %s, signal %s");
            add("commands.groovy.client.signal", "%s at %s: signal now %s");
            add("commands.groovy.client.no_radio", "No demo radio: start one with /groovyclient radio");
            add("commands.groovy.client.stop", "Stopped everything Groovy plays");
            add("commands.groovy.client.disabled",
                    "Broadcasts are off in the client config (broadcasts.enabled)");
            // The display name of the HOLDS_VALUE block tag, in the tag.block key form for
            // groovy:holds_value.
            add("tag.block.groovy.holds_value", "Holds Value");
            // Five advancements each have a title and a description key: root, label_it,
            // first_light, tuned_in and on_air.
            add("advancements.groovy.root.title", "Groovy");
            add("advancements.groovy.root.description",
                    "On air till dawn. Pick up a blank tape, a radio or a synthesizer");
            add("advancements.groovy.label_it.title", "Label It");
            add("advancements.groovy.label_it.description",
                    "Save a song onto a tape at a synthesizer");
            add("advancements.groovy.first_light.title", "First Light");
            add("advancements.groovy.first_light.description", "Place a broadcast station");
            add("advancements.groovy.tuned_in.title", "Tuned In");
            add("advancements.groovy.tuned_in.description",
                    "Tune a radio to a station in range");
            add("advancements.groovy.on_air.title", "On Air");
            add("advancements.groovy.on_air.description",
                    "Go live at a synthesizer near a station on the air");
            // JEI descriptions
            add("jei.groovy.blank_tape",
                    "Record a song onto it at a synthesizer. With Patchouli installed, a book and a "
                            + "blank tape make the guidebook, The Overnight Log.");
            add("jei.groovy.tape",
                    "Holds one song from this world's library. Put it in a broadcast station to "
                            + "play it on the air.");
            add("jei.groovy.tape.copy",
                    "Craft it with a blank tape to copy it: you get the tape back and a second "
                            + "one with the same song.");
            // Tape tooltip lines
            add("item.groovy.tape.nothing", "Nothing recorded");
            add("item.groovy.tape.untitled", "Untitled");
            add("item.groovy.tape.by", "by %s");
            add("item.groovy.tape.length", "%s bars at %s BPM");
            add("item.groovy.tape.blank_here", "This tape is blank here");
            // Save results shown to the player
            add("groovy.save.saved", "Saved to tape.");
            add("groovy.save.too_fast", "Not so fast: one save a second.");
            add("groovy.save.too_far", "Too far away to save there.");
            add("groovy.save.nothing_to_save_on", "There's nothing to save on there.");
            add("groovy.save.not_now", "Can't save here right now: it needs a tape, and it has to be yours to use.");
            add("groovy.save.invalid", "The server couldn't read that song. Nothing was saved.");
            add("groovy.save.library_full", "Your library in this world is full. An operator can list and prune it.");
            add("groovy.save.failed", "The server couldn't store the song. Nothing was saved.");
            // Operator library commands
            add("commands.groovy.songs.list.header", "Songs by %s: %s of %s");
            add("commands.groovy.songs.list.header_uncapped", "Songs by %s: %s");
            add("commands.groovy.songs.list.song", "%s %s, %s bars at %s BPM");
            add("commands.groovy.songs.list.unreadable",
                    "%s (the file is missing or damaged)");
            add("commands.groovy.songs.list.more", "and %s more (all in the log)");
            // The prune prompt and the done message both take the count first and the player
            // second; the failure message takes only the player.
            add("commands.groovy.songs.prune.ask",
                    "This deletes the %s songs %s added to the library, and every tape of them "
                            + "goes blank. To go ahead, add confirm.");
            add("commands.groovy.songs.prune.done",
                    "Deleted %s songs by %s from the library");
            add("commands.groovy.songs.prune.failed",
                    "Couldn't delete every song by %s; see the server log");
            // Song config
            add("groovy.configuration.songs", "Songs");
            add("groovy.configuration.maxPerPlayer", "Songs per player");
            add("groovy.configuration.saveCooldownTicks", "Save cooldown (ticks)");
            add("groovy.configuration.demoTapesInLoot", "Demo tapes in chests");
            add(SynthRegistry.SYNTHESIZER.get(), "Synthesizer");
            add("container.groovy.synthesizer", "Synthesizer");
            add("message.groovy.synthesizer.off", "This synthesizer is switched off in the game's config.");
            // The limits in these texts (6 tracks, 128 bars, 30 to 300 BPM, 24 KB) are fixed
            // wording. Nothing here reads them from code, so changing a limit elsewhere leaves
            // this text stale.
            add("jei.groovy.synthesizer",
                    "Write songs: up to 6 tracks, each with its own one-bar patterns and a sequence of "
                            + "up to 128 bars, 30 to 300 BPM. Put a blank tape in the slot and save to "
                            + "record it. Anyone may play it.");
            add("jei.groovy.synthesizer.import",
                    "Paste a grv1: share code, a BeepBox link or BeepBox JSON, or drop a MIDI file on "
                            + "the editor. A tape holds 24 KB.");
            add("groovy.configuration.synthesizer", "Synthesizer");
            // SynthText writes its own keys through this provider's add, so they land in the same
            // file and face the same duplicate-key check.
            SynthText.english(this::add);
            comfortEnglish();
            wallsEnglish();
            radioNetworkEnglish();
            // Pack check command
            add("commands.groovy.diagnose.header", "Groovy %s: pack check");
            // The warning count is the one argument.
            add("commands.groovy.diagnose.done", "Pack check done: %s warnings");
            add("commands.groovy.diagnose.none", "none");
            add("commands.groovy.diagnose.more", "%s and %s more (all in the log)");
            add("commands.groovy.diagnose.on", "on");
            add("commands.groovy.diagnose.off", "off");
            add("commands.groovy.diagnose.conditions",
                    "Content switches: %s data files load only while a Groovy block is switched on");
            add("commands.groovy.diagnose.conditions.unknown",
                    "%s files ask groovy:config for a switch that doesn't exist, so they never load: %s. "
                            + "The switches: %s");
            add("commands.groovy.diagnose.recipes", "Recipes: %s (%s)");
            add("commands.groovy.diagnose.recipes.uncraftable",
                    "%s recipes take something no item matches in this pack: %s");
            add("commands.groovy.diagnose.tags", "Tags the recipes take: %s");
            add("commands.groovy.diagnose.tags.empty",
                    "%s of the mod's own tags are empty: %s");
            add("commands.groovy.diagnose.compat", "Works with: %s of %s installed: %s");
            add("commands.groovy.diagnose.compat.absent", "Not installed: %s");
            add("commands.groovy.diagnose.config.common",
                    "Common config: %s of %s blocks switched on. Off: %s");
            add("commands.groovy.diagnose.config.server",
                    "Server config: station range %s, mast %s per segment up to %s, broadcast while "
                            + "unloaded %s, radios heard within %s, %s songs per player, Live mode %s");
            add("commands.groovy.diagnose.config.server_unloaded",
                    "Server config: not loaded yet (it loads with the world)");
            add("commands.groovy.diagnose.worldgen.none",
                    "Worldgen: none (this mod adds no worldgen)");
            // Guide book text
            Guide.get().english().forEach(this::add);
        }

        /** Station, mast and radio. */
        private void broadcastEnglish() {
            // Block names, keyed by each block's description id; the station's screen and JEI
            // texts follow.
            add(BroadcastRegistry.STATION.get(), "Broadcast Station");
            add(BroadcastRegistry.ANTENNA_MAST.get(), "Antenna Mast");
            add(BroadcastRegistry.RADIO.get(), "Radio");

            add("tooltip.groovy.broadcast_station",
                    "Say the call sign at the top of the hour. Nobody checks. Say it anyway.");
            add("tooltip.groovy.antenna_mast", "Higher reaches farther. The neighbors will have opinions.");
            add("tooltip.groovy.radio", "Keep it low. Some of us have work in the morning.");

            add("container.groovy.broadcast_station", "Broadcast Station");
            add("container.groovy.radio", "Radio");
            add("screen.groovy.station.name", "Station name");
            add("screen.groovy.station.frequency", "%s MHz");
            add("screen.groovy.station.tapes", "Tapes");
            add("screen.groovy.station.owner", "Owner: %s");
            add("screen.groovy.station.on_air", "On air");
            add("screen.groovy.station.off_air", "Off air");
            add("screen.groovy.station.hoppers.open", "Hoppers: open");
            add("screen.groovy.station.hoppers.closed", "Hoppers: closed");
            add("screen.groovy.station.hoppers.tooltip",
                    "Open: hoppers and pipes may put tapes in and take them out, from every side, and computers may change the settings.");
            // One label per RedstoneMode constant. The switch expression has no default, so adding
            // a constant stops compilation here until it gets its text.
            for (var mode : RedstoneMode.values()) {
                add(mode.langKey(), switch (mode) {
                    case IGNORE -> "Redstone: ignored";
                    case ON_WHILE_POWERED -> "Redstone: on while powered";
                    case OFF_WHILE_POWERED -> "Redstone: off while powered";
                });
            }
            add("screen.groovy.radio.on", "On");
            add("screen.groovy.radio.off", "Off");
            add("screen.groovy.radio.no_signal", "Nothing on this frequency");
            add("message.groovy.station.not_owner", "This station belongs to %s.");
            add("message.groovy.station.unowned", "Nobody owns this station. Only an operator can change it.");
            add("message.groovy.radio.off", "Radio off");
            // JEI descriptions
            add("jei.groovy.broadcast_station",
                    "Plays up to 6 tapes in a loop on one frequency, 87.5 to 108.0 MHz, to every "
                            + "radio in range. Range 96 blocks; antenna masts on top add more.");
            add("jei.groovy.broadcast_station.owner",
                    "Only the player who placed it, or an operator, changes its settings. Comparator: "
                            + "the slot playing, 1 to 6. Breaking it drops the tapes.");
            // The range figures in these JEI texts, 96 base plus 32 per segment up to 8 segments,
            // are plain text and do not follow config changes. At full height the text implies 96
            // + 8 × 32 = 352 blocks.
            add("jei.groovy.antenna_mast",
                    "Stack it straight on top of a broadcast station. Each segment adds 32 blocks of "
                            + "range, up to 8 segments.");
            add("jei.groovy.radio",
                    "Plays the strongest station on its frequency. Use it to tune, sneak-use to "
                            + "switch it on and off. A comparator next to it follows the music.");
            // Labels for the station, mast and radio config sections.
            add("groovy.configuration.station", "Broadcast station");
            add("groovy.configuration.baseRange", "Base range (blocks)");
            add("groovy.configuration.broadcastWhenUnloaded", "Broadcast while unloaded");
            add("groovy.configuration.mast", "Antenna mast");
            add("groovy.configuration.rangePerSegment", "Range per segment (blocks)");
            add("groovy.configuration.maxSegments", "Segments that count");
            add("groovy.configuration.radio", "Radio");
            add("groovy.configuration.hearingDistance", "Hearing distance (blocks)");
        }

        /** Pocket radio and radio messages. */
        private void radioNetworkEnglish() {
            // Pocket radio name, tooltips and messages; the on and off tooltips each take the
            // frequency.
            add(BroadcastRegistry.POCKET_RADIO.get(), "Pocket Radio");
            add("tooltip.groovy.pocket_radio", "For the walk home.");
            add("tooltip.groovy.pocket_radio.on", "On, %s MHz");
            add("tooltip.groovy.pocket_radio.off", "Off, %s MHz");
            add("message.groovy.pocket_radio.off", "Pocket radio off");
            add("message.groovy.pocket_radio.disabled",
                    "Pocket radios are switched off in this game's config.");
            // What the radio is playing: static, live or a song
            add("message.groovy.radio.static", "static");
            // The song line takes a title and an author; the anonymous form takes only the title.
            add("message.groovy.radio.live", "live");
            add("message.groovy.radio.song", "'%s' by %s");
            add("message.groovy.radio.song_anonymous", "'%s'");
            // Takes the per-player station cap as its one argument.
            add("message.groovy.station.limit",
                    "Each player may own %s stations here. Break one of yours to place another.");
            add("jei.groovy.pocket_radio",
                    "A radio in your inventory, heard only by you. Use it to switch it on and off; "
                            + "sneak-use to tune it. It plays the strongest station where you stand, "
                            + "from anywhere in your inventory.");
            add("jei.groovy.radio.static",
                    "Switched on with nothing on its frequency, it hisses quietly. Switching or "
                            + "tuning it shows the frequency, the station and the song in the action bar.");
            add("groovy.configuration.pocketRadio", "Pocket radio");
            add("groovy.configuration.station.maxPerPlayer", "Stations per player");
            add("groovy.configuration.staticVolume", "Static volume");
        }

        /** Live mode text and config. */
        private void liveEnglish() {
            // LiveText adds its own keys through this provider; the live config labels follow.
            LiveText.english(this::add);
            add("groovy.configuration.live", "Live mode");
            add("groovy.configuration.live.enabled", "Live mode on");
            add("groovy.configuration.stationRange", "Station range (blocks)");
            add("groovy.configuration.delayTicks", "Delay (ticks)");
            add("groovy.configuration.maxNotesPerSecond", "Notes per second");
            add("groovy.configuration.maxPerformers", "Performers per station");
        }

        /** ON AIR sign and microphone. */
        private void onAirEnglish() {
            // The 16-block radius in the sign and microphone JEI texts is fixed wording.
            add(OnAirRegistry.ON_AIR_SIGN.get(), "ON AIR Sign");
            add(OnAirRegistry.BROADCAST_MICROPHONE.get(), "Broadcast Microphone");
            add("tooltip.groovy.on_air_sign", "When it's red, don't knock. When it's dark, knock quietly.");
            add("tooltip.groovy.broadcast_microphone", "Lean in. Not that close.");
            add("jei.groovy.on_air_sign",
                    "Lights red while a broadcast station within 16"
                            + " blocks is live: someone is playing a synthesizer on the air there. "
                            + "It changes the moment the set starts or stops.");
            add("jei.groovy.on_air_sign.redstone",
                    "While lit it gives a redstone signal of 15 on every side, so lamps and doors "
                            + "next to it follow. Put on a wall, it faces away from the wall.");
            add("jei.groovy.broadcast_microphone",
                    "A desk microphone. Its red tally dot lights while a broadcast station within "
                            + "16 blocks is live, like the ON AIR sign. "
                            + "It does nothing else.");
            add("groovy.configuration.onAirSign", "ON AIR sign");
            add("groovy.configuration.broadcastMicrophone", "Broadcast microphone");
            add("groovy.configuration.onAir", "ON AIR sign and microphone");
            add("groovy.configuration.liveRadius", "Live station radius (blocks)");
            add("groovy.configuration.liveCheckTicks", "Check every (ticks)");
        }

        /** Cassette rack and monitor speaker. */
        private void rackEnglish() {
            // In the rack texts, the 12 slots and the comparator range of 0 to 15 are fixed
            // wording.
            add(RackRegistry.CASSETTE_RACK.get(), "Cassette Rack");
            add(RackRegistry.MONITOR_SPEAKER.get(), "Monitor Speaker");
            add("tooltip.groovy.cassette_rack", "Alphabetical. For about a week.");
            add("tooltip.groovy.monitor_speaker", "Your mix sounds worse on these. That's the point.");
            add("message.groovy.cassette_rack.full", "The rack is full.");
            add("message.groovy.cassette_rack.switched_off",
                    "This cassette rack is switched off in the game's config. It still gives tapes back.");
            add("jei.groovy.cassette_rack",
                    "Holds 12"
                            + " tapes, blank or recorded, and shows their spines. Use a tape on a slot to "
                            + "put it there, or anywhere to fill the first free slot. Use it with an empty "
                            + "hand to take one out.");
            add("jei.groovy.cassette_rack.automation",
                    "Hoppers and pipes fill and empty it from every side. A comparator reads how full it "
                            + "is, 0 to 15, like a chest. Breaking it drops the tapes.");
            add("jei.groovy.monitor_speaker",
                    "Decor for the desk. Its cone moves while a radio within 4"
                            + " blocks plays a tape or a live set, or while you preview a song or play "
                            + "live at a synthesizer next to it. It makes no sound of its own.");
            add("groovy.configuration.cassetteRack", "Cassette rack");
            add("groovy.configuration.monitorSpeaker", "Monitor speaker");
            add("tag.item.groovy.tapes", "Tapes");
        }

        /** Couch, mug and seat. */
        private void comfortEnglish() {
            // The seat name uses the same add overloads as the blocks, keyed by its description
            // id.
            add(ComfortRegistry.STUDIO_COUCH.get(), "Studio Couch");
            add(ComfortRegistry.COFFEE_MUG.get(), "Coffee Mug");
            add(ComfortRegistry.SEAT.get(), "Seat");
            add("tooltip.groovy.studio_couch", "Sit down. The tape has twenty minutes left on it.");
            add("tooltip.groovy.coffee_mug", "It says nothing. It never did.");
            add("message.groovy.studio_couch.off",
                    "This couch is switched off in the game's config.");
            add("message.groovy.studio_couch.no_room",
                    "No room to sit: something is in the way above.");
            add("jei.groovy.studio_couch",
                    "Place sections side by side, facing the same way, and they join into one couch "
                            + "with arms at the ends. Use it to sit; sneak to get up.");
            // The 3 here agrees with the mug loot table, which sets counts only up to 3.
            add("jei.groovy.coffee_mug",
                    "Put up to 3 on any flat "
                            + "top: use a mug on a mug to add one. A mug put down in the last 2"
                            + " minutes steams.");
            add("groovy.configuration.studioCouch", "Studio couch");
            add("groovy.configuration.coffeeMug", "Coffee mug");
            add("groovy.configuration.coffee_mug", "Coffee mug");
            add("groovy.configuration.steamSeconds", "Steams for (seconds)");
        }

        /** Walls and ambience. */
        private void wallsEnglish() {
            // The three foam names are added one by one rather than looped over foams(), so a new
            // foam needs a name here too.
            add(WallsRegistry.ACOUSTIC_FOAM.get(), "Acoustic Foam");
            add(WallsRegistry.BLUE_ACOUSTIC_FOAM.get(), "Blue Acoustic Foam");
            add(WallsRegistry.RED_ACOUSTIC_FOAM.get(), "Red Acoustic Foam");
            add(WallsRegistry.STUDIO_RUG.get(), "Studio Rug");
            add(WallsRegistry.DESK_LAMP.get(), "Desk Lamp");
            add(WallsRegistry.FLOOR_LAMP.get(), "Floor Lamp");
            add("tooltip.groovy.acoustic_foam", "Stops nothing. Looks like it would.");
            add("tooltip.groovy.studio_rug", "Hides the cables. Most of them.");
            add("tooltip.groovy.desk_lamp", "Point it at the log sheet, not at the guest.");
            add("tooltip.groovy.floor_lamp", "Turn the big light off. This one is enough.");
            add("message.groovy.lamp.off", "This lamp is switched off in the game's config.");
            add("subtitles.groovy.block.lamp.click", "Lamp clicks");
            // The closing sentence describes the foam recipe in wallsRecipes: eight wool around a
            // dye for eight foam.
            add("jei.groovy.acoustic_foam",
                    "Wall foam in charcoal, blue and red. It looks the part and dampens nothing, "
                            + "sculk included. A hoe or shears take it down fast. Eight wool around a "
                            + "dye make eight.");
            add("jei.groovy.studio_rug",
                    "A carpet for under the band: 1"
                            + " pixel tall, and it needs a block under it.");
            add("jei.groovy.desk_lamp",
                    "Use it to switch it on and off. Light 12"
                            + " when on. It stands where a candle stands.");
            add("jei.groovy.floor_lamp",
                    "Two blocks tall, so it needs room above. Use either half to switch it. Light 14"
                            + " from the shade when on. Breaking either half takes the whole lamp.");
            add("groovy.configuration.acousticFoam", "Acoustic foam");
            add("groovy.configuration.studioRug", "Studio rug");
            add("groovy.configuration.deskLamp", "Desk lamp");
            add("groovy.configuration.floorLamp", "Floor lamp");
        }

        /**
         * The Jade tooltip: station and radio status, frequency, range and the
         * playing song.
         */
        private void integrationsEnglish() {
            // Keys for the Jade tooltip: the config.jade entries label its options, and the
            // jade.groovy entries are the lines it shows, with each %s filled by its values.
            add("config.jade.plugin_groovy.station", "Broadcast Station");
            add("config.jade.plugin_groovy.radio", "Radio");
            add("jade.groovy.frequency", "%s MHz");
            add("jade.groovy.station.tuned", "%s · %s");
            add("jade.groovy.station.on_air", "On the air");
            add("jade.groovy.station.off_air", "Off the air");
            add("jade.groovy.station.live", "Live");
            add("jade.groovy.station.song", "'%s'");
            add("jade.groovy.station.song_by", "'%s' by %s");
            add("jade.groovy.station.range", "Range %s blocks");
            add("jade.groovy.radio.signal", "Signal %s");
            add("jade.groovy.radio.signal_from", "%s · %s");
            add("jade.groovy.radio.no_signal", "No signal");
            add("jade.groovy.radio.off", "Switched off");
        }
    }
}
