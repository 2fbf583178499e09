package de.pelderix.groovy.song;

import com.mojang.serialization.MapCodec;

import de.pelderix.groovy.registry.ModRegistry;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * The registered parts of the tape feature: the data component that carries a tape's metadata, the items built from
 * it, and the loot modifier that can hand out demo tapes.
 */
public final class SongRegistry {
    private SongRegistry() {
    }

    /** The mod's data components. */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "groovy");

    /** A tape's metadata. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<TapeContents>> TAPE_CONTENTS =
            COMPONENTS.registerComponentType("tape", b -> b
                    .persistent(TapeContents.CODEC)
                    .networkSynchronized(TapeContents.STREAM_CODEC));

    /** An unwritten tape. */
    public static final DeferredItem<Item> BLANK_TAPE =
            ModRegistry.ITEMS.register("blank_tape", () -> new TapeItem(new Item.Properties()));

    /** A tape holding a song; never stacks with another one. */
    public static final DeferredItem<Item> TAPE =
            ModRegistry.ITEMS.registerItem("tape", TapeItem::new, new Item.Properties().stacksTo(1));

    /** Hands demo tapes to loot tables, depending on {@code ServerConfig.DEMO_TAPES_IN_LOOT}. */
    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> LOOT_MODIFIERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "groovy");

    /**
     * Loot modifier files select this modifier by its type, groovy:demo_tapes.
     */
    public static final DeferredHolder<MapCodec<? extends IGlobalLootModifier>,
                    MapCodec<DemoTapeLootModifier>> DEMO_TAPES =
            LOOT_MODIFIERS.register("demo_tapes", () -> DemoTapeLootModifier.CODEC);

    /**
     * Registers the components and the loot modifiers; the items are registered with the other items.
     *
     * @param modEventBus the mod's event bus
     */
    public static void init(IEventBus modEventBus) {
        // Both registers must be attached to the mod bus before registration runs; otherwise their
        // holders never get bound.
        COMPONENTS.register(modEventBus);
        LOOT_MODIFIERS.register(modEventBus);
    }
}
