/*
 * Registers the couch and coffee mug blocks with their items and the mug's block entity type on
 * the shared ModRegistry registers. It also registers the seat entity type on its own ENTITY_TYPES
 * register. init must run during mod setup: it attaches ENTITY_TYPES to the mod bus and subscribes
 * a logout handler on the game bus. inTab reads CommonConfig so disabled items are hidden from the
 * creative tab while their registrations stay in place.
 */
package de.pelderix.groovy.comfort;

import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.registry.ModRegistry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Couch, coffee mug and the tiny seat entity that holds you on the couch.
 */
public final class ComfortRegistry {
    private ComfortRegistry() {}

    /**
     * Only this register is attached in init; the block, item and block entity registers belong to
     * ModRegistry.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "groovy");

    public static final DeferredBlock<CouchBlock> STUDIO_COUCH = ModRegistry.BLOCKS.register("studio_couch",
            () -> new CouchBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BROWN)
                    .strength(0.8F)
                    .sound(SoundType.WOOL)
                    .ignitedByLava()));
    public static final DeferredItem<BlockItem> STUDIO_COUCH_ITEM =
            ModRegistry.ITEMS.registerSimpleBlockItem(STUDIO_COUCH);

    public static final DeferredBlock<CoffeeMugBlock> COFFEE_MUG = ModRegistry.BLOCKS.register("coffee_mug",
            () -> new CoffeeMugBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.SNOW)
                    .strength(0.3F)
                    .sound(SoundType.DECORATED_POT)
                    .noOcclusion()
                    .pushReaction(PushReaction.DESTROY)));
    public static final DeferredItem<BlockItem> COFFEE_MUG_ITEM =
            ModRegistry.ITEMS.registerSimpleBlockItem(COFFEE_MUG);
    /**
     * COFFEE_MUG.get() runs inside the supplier, so the block is resolved only when the block
     * entity type is built; build(null) supplies no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CoffeeMugBlockEntity>>
            COFFEE_MUG_ENTITY = ModRegistry.BLOCK_ENTITIES.register("coffee_mug", () ->
                    BlockEntityType.Builder.of(CoffeeMugBlockEntity::new, COFFEE_MUG.get()).build(null));

    /**
     * The seat is a near-zero-size, unsaved and unsummonable entity tracked within 10 chunks.
     * Because the update interval is Integer.MAX_VALUE, position updates are not resent
     * periodically.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SeatEntity>> SEAT =
            ENTITY_TYPES.register("seat", () -> EntityType.Builder.<SeatEntity>of(SeatEntity::new, MobCategory.MISC)
                    .sized(0.001F, 0.001F)
                    .noSave()
                    .noSummon()
                    .clientTrackingRange(10)
                    .updateInterval(Integer.MAX_VALUE)
                    .build("seat"));

    public static void init(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        // Players who log out while seated get off their seat first.
        NeoForge.EVENT_BUS.addListener(ComfortRegistry::onLogout);
    }

    private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only seat vehicles are left; riding any other entity is untouched on logout.
        if (event.getEntity().getVehicle() instanceof SeatEntity) {
            event.getEntity().stopRiding();
        }
    }

    /** Creative-tab gate: hidden while the feature is switched off, but still registered. */
    public static boolean inTab(Item item) {
        // Each feature item reports its config switch, and every other item is always shown.
        if (item == STUDIO_COUCH_ITEM.get()) return CommonConfig.STUDIO_COUCH.get();
        if (item == COFFEE_MUG_ITEM.get()) return CommonConfig.COFFEE_MUG.get();
        return true;
    }
}
