/*
 * Declares the deferred sound, block and item registrations for the studio decor blocks: three
 * acoustic foam colours, a rug, a desk lamp and a floor lamp. Blocks and items are added to the
 * shared ModRegistry registers, while the sound lives in a register owned here that init attaches
 * to the mod bus. Every block is built inside a supplier, so the block objects exist only once
 * registration runs, and holders must not be resolved with get() before then. inTab maps each item
 * to its config toggle so disabled blocks stay out of the creative tab.
 */
package de.pelderix.groovy.walls;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.registry.ModRegistry;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WallsRegistry {
    private WallsRegistry() {
    }

    /**
     * This register holds only LAMP_CLICK and is attached to the bus only when init is called.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(Registries.SOUND_EVENT, "groovy");

    /**
     * A variable-range event lets the hearing distance scale with the volume the sound is played
     * at.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> LAMP_CLICK = SOUNDS.register(
            "block.lamp.click",
            () -> SoundEvent.createVariableRangeEvent(Groovy.id("block.lamp.click")));

    /**
     * All foam variants share these properties and differ only in map colour; strength sets both
     * hardness and blast resistance to 0.8.
     */
    private static BlockBehaviour.Properties foam(final MapColor color) {
        return BlockBehaviour.Properties.of()
                .mapColor(color)
                .instrument(NoteBlockInstrument.GUITAR)
                .strength(0.8F)
                .sound(SoundType.WOOL)
                .ignitedByLava();
    }

    /**
     * Each colour pairs a block with a simple block item of the same name, and the three pairs are
     * listed together in foams and inTab.
     */
    public static final DeferredBlock<FoamBlock> ACOUSTIC_FOAM = ModRegistry.BLOCKS.register(
            "acoustic_foam",
            () -> new FoamBlock(foam(MapColor.COLOR_BLACK)));
    public static final DeferredItem<BlockItem> ACOUSTIC_FOAM_ITEM = ModRegistry.ITEMS.registerSimpleBlockItem(ACOUSTIC_FOAM);

    public static final DeferredBlock<FoamBlock> BLUE_ACOUSTIC_FOAM = ModRegistry.BLOCKS.register(
            "blue_acoustic_foam",
            () -> new FoamBlock(foam(MapColor.COLOR_BLUE)));
    public static final DeferredItem<BlockItem> BLUE_ACOUSTIC_FOAM_ITEM = ModRegistry.ITEMS.registerSimpleBlockItem(BLUE_ACOUSTIC_FOAM);

    public static final DeferredBlock<FoamBlock> RED_ACOUSTIC_FOAM = ModRegistry.BLOCKS.register(
            "red_acoustic_foam",
            () -> new FoamBlock(foam(MapColor.COLOR_RED)));
    public static final DeferredItem<BlockItem> RED_ACOUSTIC_FOAM_ITEM = ModRegistry.ITEMS.registerSimpleBlockItem(RED_ACOUSTIC_FOAM);

    /**
     * The rug uses the same wool sound and lava ignition as the foam, but a lower strength and no
     * note block instrument.
     */
    public static final DeferredBlock<StudioRugBlock> STUDIO_RUG = ModRegistry.BLOCKS.register(
            "studio_rug",
            () -> new StudioRugBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_RED)
                    .strength(0.1F)
                    .sound(SoundType.WOOL)
                    .ignitedByLava()));
    public static final DeferredItem<BlockItem> STUDIO_RUG_ITEM = ModRegistry.ITEMS.registerSimpleBlockItem(STUDIO_RUG);

    /**
     * Light output comes from DeskLampBlock::light, which receives the block state, so the light
     * level can follow the state. PushReaction.DESTROY makes a piston break the lamp instead of
     * moving it.
     */
    public static final DeferredBlock<DeskLampBlock> DESK_LAMP = ModRegistry.BLOCKS.register(
            "desk_lamp",
            () -> new DeskLampBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SAND)
                    .strength(0.5F)
                    .sound(SoundType.LANTERN)
                    .pushReaction(PushReaction.DESTROY)
                    .lightLevel(DeskLampBlock::light)));
    public static final DeferredItem<BlockItem> DESK_LAMP_ITEM = ModRegistry.ITEMS.registerSimpleBlockItem(DESK_LAMP);

    /**
     * Built like the desk lamp, but with a wooden sound and its own light function.
     */
    public static final DeferredBlock<FloorLampBlock> FLOOR_LAMP = ModRegistry.BLOCKS.register(
            "floor_lamp",
            () -> new FloorLampBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SAND)
                    .strength(0.5F)
                    .sound(SoundType.WOOD)
                    .pushReaction(PushReaction.DESTROY)
                    .lightLevel(FloorLampBlock::light)));
    /**
     * Unlike the other blocks, this one gets a hand-registered DoubleHighBlockItem instead of a
     * simple block item; FLOOR_LAMP.get() is called inside the supplier so it runs only once the
     * block has been registered.
     */
    public static final DeferredItem<DoubleHighBlockItem> FLOOR_LAMP_ITEM = ModRegistry.ITEMS.register(
            "floor_lamp",
            () -> new DoubleHighBlockItem(FLOOR_LAMP.get(), new Item.Properties()));

    /**
     * Only the sound register is attached here; the blocks and items belong to ModRegistry's
     * registers.
     */
    public static void init(final IEventBus modBus) {
        SOUNDS.register(modBus);
    }

    /** The acoustic foam variants. */
    public static List<DeferredBlock<FoamBlock>> foams() {
        // The list is immutable and keeps the order plain, blue, red.
        return List.of(ACOUSTIC_FOAM, BLUE_ACOUSTIC_FOAM, RED_ACOUSTIC_FOAM);
    }

    /** Whether the item is shown in the creative tab, according to its config toggle. */
    public static boolean inTab(final Item item) {
        // All three foam items share the single ACOUSTIC_FOAM toggle; items are compared by
        // identity against the registered instances.
        if (item == ACOUSTIC_FOAM_ITEM.get()
                || item == BLUE_ACOUSTIC_FOAM_ITEM.get()
                || item == RED_ACOUSTIC_FOAM_ITEM.get()) {
            return CommonConfig.ACOUSTIC_FOAM.get();
        }
        if (item == STUDIO_RUG_ITEM.get()) {
            return CommonConfig.STUDIO_RUG.get();
        }
        if (item == DESK_LAMP_ITEM.get()) {
            return CommonConfig.DESK_LAMP.get();
        }
        if (item == FLOOR_LAMP_ITEM.get()) {
            return CommonConfig.FLOOR_LAMP.get();
        }
        // Any item not matched above, including every item registered outside this class, is
        // always shown.
        return true;
    }
}
