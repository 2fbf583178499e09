/*
 * Calling init loads this class, so every static field below has already queued its entry before
 * the menu register is attached to the mod bus. The block, item and block-entity entries go into
 * ModRegistry's registers, which init does not touch.
 */
package de.pelderix.groovy.synth;

import de.pelderix.groovy.registry.ModRegistry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The synthesizer's block, block item, block-entity type and menu. Block,
 * item and block entity go into the registers of {@link ModRegistry}; the
 * menu type has its own register here.
 */
public final class SynthRegistry {

    private SynthRegistry() {}

    /** Menu types are their own registry, like block entity types. */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "groovy");

    /**
     * Sets hardness 1.5 and blast resistance 6.0. The supplier builds the block only when the
     * block register fires, not when this class loads.
     */
    public static final DeferredBlock<SynthesizerBlock> SYNTHESIZER = ModRegistry.BLOCKS.register(
            "synthesizer",
            () -> new SynthesizerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_GRAY)
                    .strength(1.5F, 6.0F)
                    .sound(SoundType.WOOD)));

    public static final DeferredItem<BlockItem> SYNTHESIZER_ITEM =
            ModRegistry.ITEMS.registerSimpleBlockItem(SYNTHESIZER);

    /**
     * SYNTHESIZER.get() sits inside the supplier, so it is read only when block-entity types are
     * registered, once the block exists. build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SynthesizerBlockEntity>>
            SYNTHESIZER_ENTITY = ModRegistry.BLOCK_ENTITIES.register(
                    "synthesizer",
                    () -> BlockEntityType.Builder.of(SynthesizerBlockEntity::new, SYNTHESIZER.get())
                            .build(null));

    /**
     * The NeoForge factory also gets the extra data the server sends when it opens the menu.
     * SynthesizerBlock opens it with the block's position.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SynthesizerMenu>> SYNTHESIZER_MENU =
            MENUS.register("synthesizer", () -> IMenuTypeExtension.create(SynthesizerMenu::client));

    public static void init(IEventBus modBus) {
        MENUS.register(modBus);
    }
}
