/*
 * Declares the radio system's game objects: station, antenna mast and radio blocks with their
 * block items, the pocket radio item with its persistent and network-synced state component, two
 * block entity types and two menus. Blocks, items and block entities go into ModRegistry's shared
 * registers; the menu and component registers belong to this class and are attached to the mod bus
 * only by init, which also adds capability registration, payload handlers and BroadcastSync's tick
 * and logout listeners. inTab filters the creative tab by common config flags, and clearAll resets
 * server-side broadcast state.
 */
package de.pelderix.groovy.broadcast;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.radio.PocketRadioItem;
import de.pelderix.groovy.radio.PocketRadioState;
import de.pelderix.groovy.radio.RadioBlock;
import de.pelderix.groovy.radio.RadioBlockEntity;
import de.pelderix.groovy.radio.RadioIndex;
import de.pelderix.groovy.radio.RadioMenu;
import de.pelderix.groovy.registry.ModRegistry;
import de.pelderix.groovy.station.AntennaMastBlock;
import de.pelderix.groovy.station.StationBlock;
import de.pelderix.groovy.station.StationBlockEntity;
import de.pelderix.groovy.station.StationMenu;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The radio stack registry: station block, mast block, radio block + items. */
public final class BroadcastRegistry {

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, Groovy.MOD_ID);

    /**
     * Hardness 3.0 with blast resistance 1200 makes the station very hard to destroy by
     * explosions, and PushReaction.BLOCK stops pistons from moving it.
     */
    public static final DeferredBlock<StationBlock> STATION = ModRegistry.BLOCKS.register(
            "broadcast_station", () -> new StationBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY).strength(3.0F, 1200.0F)
                    .sound(SoundType.METAL).forceSolidOn()
                    .pushReaction(PushReaction.BLOCK)));

    /**
     * The item takes the block's registry name, so its id is groovy:broadcast_station.
     */
    public static final DeferredItem<BlockItem> STATION_ITEM = ModRegistry.ITEMS
            .registerSimpleBlockItem(STATION);

    public static final DeferredBlock<AntennaMastBlock> ANTENNA_MAST = ModRegistry.BLOCKS.register(
            "antenna_mast", () -> new AntennaMastBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL).strength(2.0F, 6.0F)
                    .sound(SoundType.METAL)));

    public static final DeferredItem<BlockItem> ANTENNA_MAST_ITEM = ModRegistry.ITEMS
            .registerSimpleBlockItem(ANTENNA_MAST);

    public static final DeferredBlock<RadioBlock> RADIO = ModRegistry.BLOCKS.register(
            "radio", () -> new RadioBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD).strength(1.0F).sound(SoundType.WOOD)));

    public static final DeferredItem<BlockItem> RADIO_ITEM = ModRegistry.ITEMS
            .registerSimpleBlockItem(RADIO);

    /**
     * Data component types need their own register; entries here exist only after init attaches it
     * to the mod bus.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(
                    Registries.DATA_COMPONENT_TYPE, Groovy.MOD_ID);

    /** Pocket radio stack state. */
    public static final DeferredHolder<DataComponentType<?>,
            DataComponentType<PocketRadioState>> POCKET_RADIO_STATE =
            COMPONENTS.registerComponentType("pocket_radio", b -> b
                    .persistent(PocketRadioState.CODEC)
                    .networkSynchronized(PocketRadioState.STREAM_CODEC));

    /**
     * A stack size of 1 keeps each pocket radio's tuning state on a single item, since the state
     * lives in the stack's component.
     */
    public static final DeferredItem<PocketRadioItem> POCKET_RADIO = ModRegistry.ITEMS
            .registerItem("pocket_radio", PocketRadioItem::new,
                    new Item.Properties().stacksTo(1));

    /**
     * STATION.get() is called inside the supplier so the block is resolved at registration time,
     * after blocks are registered; the type is valid only for that one block.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StationBlockEntity>>
            STATION_ENTITY = ModRegistry.BLOCK_ENTITIES.register("broadcast_station",
                    () -> BlockEntityType.Builder
                            .of(StationBlockEntity::new, STATION.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RadioBlockEntity>>
            RADIO_ENTITY = ModRegistry.BLOCK_ENTITIES.register("radio",
                    () -> BlockEntityType.Builder
                            .of(RadioBlockEntity::new, RADIO.get()).build(null));

    /** Station menu. */
    public static final DeferredHolder<MenuType<?>, MenuType<StationMenu>> STATION_MENU =
            MENUS.register("broadcast_station", () -> IMenuTypeExtension.create(StationMenu::client));

    /** Radio menu. */
    public static final DeferredHolder<MenuType<?>, MenuType<RadioMenu>> RADIO_MENU =
            MENUS.register("radio", () -> IMenuTypeExtension.create(RadioMenu::client));

    private BroadcastRegistry() {
    }

    /** Mod-bus wiring from the Groovy entry point. */
    public static void init(IEventBus modBus) {
        // Both registers must be attached before their registry events fire, so init has to run
        // during mod construction.
        MENUS.register(modBus);
        COMPONENTS.register(modBus);
        modBus.addListener(BroadcastRegistry::registerCapabilities);
        modBus.addListener(BroadcastNet::register);
        NeoForge.EVENT_BUS.addListener(BroadcastSync::onServerTick);
        NeoForge.EVENT_BUS.addListener(BroadcastSync::onLogout);
    }

    /**
     * The side argument is ignored, so every face exposes the same tape inventory; returning null
     * outside automation mode means hoppers and pipes find no item handler at all.
     */
    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // The tape inventory is exposed only in automation mode.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, STATION_ENTITY.get(),
                (station, side) -> station.automation() ? station.tapes() : null);
    }

    /** Per-item gate for the creative tab. */
    public static boolean inTab(Item item) {
        // The station and the mast share one config flag, since both are parts of a transmitter.
        if (item == STATION_ITEM.get() || item == ANTENNA_MAST_ITEM.get()) {
            return CommonConfig.STATION.get();
        }
        if (item == RADIO_ITEM.get()) {
            return CommonConfig.RADIO.get();
        }
        if (item == POCKET_RADIO.get()) {
            return CommonConfig.POCKET_RADIO.get();
        }
        // Any item not named above is always shown.
        return true;
    }

    /** Drop the server's broadcast state; driven by Groovy.onServerStopping. */
    public static void clearAll() {
        // Resets the per-player sync state, the index of placed radios and the stored timelines
        // together, so none of them refers to objects from the stopped server.
        BroadcastSync.clear();
        RadioIndex.clear();
        Timelines.clear();
    }
}
