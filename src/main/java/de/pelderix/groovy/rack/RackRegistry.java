/*
 * Registers the cassette rack and monitor speaker blocks, their block items and their block entity
 * types through the shared deferred registers. It also exposes the rack's tape slots as an item
 * handler. init must be given the mod event bus so the capability listener runs. inTab lets a tab
 * filter drop either block item while its config flag is off.
 */
package de.pelderix.groovy.rack;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.registry.ModRegistry;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

public final class RackRegistry {

    /**
     * Item tag that decides what counts as a tape for the rack's slots.
     */
    public static final TagKey<Item> TAPES = TagKey.create(Registries.ITEM, Groovy.id("tapes"));

    private RackRegistry() {}

    public static final DeferredBlock<CassetteRackBlock> CASSETTE_RACK =
            ModRegistry.BLOCKS.register("cassette_rack", () -> new CassetteRackBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BROWN)
                    .strength(1.5F)
                    .sound(SoundType.WOOD)));

    public static final DeferredItem<BlockItem> CASSETTE_RACK_ITEM =
            ModRegistry.ITEMS.registerSimpleBlockItem(CASSETTE_RACK);

    /**
     * The builder supplier runs when block entity types are registered, so CASSETTE_RACK.get()
     * resolves there. build receives no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CassetteRackBlockEntity>>
            CASSETTE_RACK_ENTITY = ModRegistry.BLOCK_ENTITIES.register("cassette_rack", () ->
                    BlockEntityType.Builder.of(CassetteRackBlockEntity::new, CASSETTE_RACK.get())
                            .build(null));

    public static final DeferredBlock<MonitorSpeakerBlock> MONITOR_SPEAKER =
            ModRegistry.BLOCKS.register("monitor_speaker", () -> new MonitorSpeakerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BROWN)
                    .strength(1.0F)
                    .sound(SoundType.WOOD)));

    public static final DeferredItem<BlockItem> MONITOR_SPEAKER_ITEM =
            ModRegistry.ITEMS.registerSimpleBlockItem(MONITOR_SPEAKER);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MonitorSpeakerBlockEntity>>
            MONITOR_SPEAKER_ENTITY = ModRegistry.BLOCK_ENTITIES.register("monitor_speaker", () ->
                    BlockEntityType.Builder.of(MonitorSpeakerBlockEntity::new, MONITOR_SPEAKER.get())
                            .build(null));

    public static void init(IEventBus modBus) {
        modBus.addListener(RackRegistry::registerCapabilities);
    }

    /**
     * The lambda ignores the side, so the same handler, with its tape-tag and config checks,
     * serves every face and also a null side.
     */
    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                CASSETTE_RACK_ENTITY.get(),
                (blockEntity, side) -> blockEntity.tapes());
    }

    /**
     * Each of the two block items follows its own config flag; any other item is always kept.
     */
    public static boolean inTab(Item item) {
        if (item == CASSETTE_RACK_ITEM.get()) {
            return CommonConfig.CASSETTE_RACK.get();
        }
        if (item == MONITOR_SPEAKER_ITEM.get()) {
            return CommonConfig.MONITOR_SPEAKER.get();
        }
        return true;
    }
}
