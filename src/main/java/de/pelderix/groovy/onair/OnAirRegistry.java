/*
 * Registers the ON AIR sign and the broadcast microphone as blocks with matching block items, and
 * wires them to LiveNearby. Liveness changes reported by StationLive are forwarded to
 * LiveNearby.stationChanged, and LiveNearby's per-level maps are cleared when the server stops.
 * inTab lets config settings keep either item out of a tab.
 */
package de.pelderix.groovy.onair;

import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.registry.ModRegistry;
import de.pelderix.groovy.station.StationLive;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * The ON AIR sign and the broadcast microphone, both tally blocks that light up while a
 * station nearby is live.
 */
public final class OnAirRegistry {

    private OnAirRegistry() {
    }

    public static final DeferredBlock<OnAirSignBlock> ON_AIR_SIGN = ModRegistry.BLOCKS.register(
            "on_air_sign",
            () -> new OnAirSignBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY)
                    .strength(1.5f, 6f)
                    .sound(SoundType.METAL)
                    .lightLevel(state -> state.getValue(TallyBlock.LIT) ? 7 : 0)));
    public static final DeferredItem<BlockItem> ON_AIR_SIGN_ITEM =
            ModRegistry.ITEMS.registerSimpleBlockItem(ON_AIR_SIGN);
    public static final DeferredBlock<BroadcastMicrophoneBlock> BROADCAST_MICROPHONE = ModRegistry.BLOCKS.register(
            "broadcast_microphone",
            () -> new BroadcastMicrophoneBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(1.0f, 6f)
                    .sound(SoundType.METAL)));
    public static final DeferredItem<BlockItem> BROADCAST_MICROPHONE_ITEM =
            ModRegistry.ITEMS.registerSimpleBlockItem(BROADCAST_MICROPHONE);

    public static void init(IEventBus modBus) {
        // Clearing on server stop empties LiveNearby's per-level maps, so no level or position
        // entries are kept once the server has stopped.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> LiveNearby.clear());
        // Each liveness change is passed on with the station's level, its position and the new
        // live state.
        StationLive.listen(LiveNearby::stationChanged);
    }

    /** Config gates of the sign and the microphone — each off ⇒ no tab entry. */
    public static boolean inTab(Item item) {
        // Compares by identity against the registered item instances.
        if (item == ON_AIR_SIGN_ITEM.get()) {
            return CommonConfig.ON_AIR_SIGN.get();
        }
        if (item == BROADCAST_MICROPHONE_ITEM.get()) {
            return CommonConfig.BROADCAST_MICROPHONE.get();
        }
        // Any other item passes, so this gate only ever hides these two items.
        return true;
    }
}
