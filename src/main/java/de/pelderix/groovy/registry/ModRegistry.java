/*
 * Gathers the registers shared by all Groovy features: blocks, items, block entity types, creative
 * tabs and condition codecs, all under the "groovy" namespace. It also holds the config condition
 * codec and the one creative tab. The register method is the single entry point: it calls each
 * feature's init with the mod bus first, then attaches the five shared registers to that bus. The
 * tab lists entries from the shared ITEMS register, after each feature has had a say.
 */
package de.pelderix.groovy.registry;

import com.mojang.serialization.MapCodec;

import de.pelderix.groovy.advancement.GroovyTriggers;
import de.pelderix.groovy.broadcast.BroadcastRegistry;
import de.pelderix.groovy.comfort.ComfortRegistry;
import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.config.ConfigCondition;
import de.pelderix.groovy.instrument.InstrumentRegistry;
import de.pelderix.groovy.live.LiveNet;
import de.pelderix.groovy.onair.OnAirRegistry;
import de.pelderix.groovy.rack.RackRegistry;
import de.pelderix.groovy.song.SongRegistry;
import de.pelderix.groovy.song.TapeRecipes;
import de.pelderix.groovy.synth.SynthRegistry;
import de.pelderix.groovy.walls.WallsRegistry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Gemeinsame Registries von Groovy an einem Ort. Die Features hängen sich über ihr
 * {@code init(bus)} ein.
 */
public final class ModRegistry {

    private ModRegistry() {
    }

    // ------------------------------------------------------------------
    // Deferred Registers
    // ------------------------------------------------------------------

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("groovy");
    /**
     * Items from every feature land here, and the creative tab lists its contents from this
     * register.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("groovy");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "groovy");
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "groovy");


    // ------------------------------------------------------------------
    // Config conditions ("groovy:config")
    // ------------------------------------------------------------------

    /** Condition registry. */
    public static final DeferredRegister<MapCodec<? extends ICondition>> CONDITIONS =
            DeferredRegister.create(NeoForgeRegistries.Keys.CONDITION_CODECS, "groovy");

    /**
     * The codec is registered under the name "config", which gives the condition id groovy:config.
     */
    public static final DeferredHolder<MapCodec<? extends ICondition>, MapCodec<ConfigCondition>> CONFIG_CONDITION =
            CONDITIONS.register("config", () -> ConfigCondition.CODEC);

    // ------------------------------------------------------------------
    // Creative-Mode-Tab
    // ------------------------------------------------------------------

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TAB =
            TABS.register("groovy", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.groovy"))
                    // Symbol: das Radio
                    .icon(() -> BroadcastRegistry.RADIO_ITEM.get().getDefaultInstance())
                    // Nur Items, die jedes Feature für den Tab freigibt; der Synthesizer
                    // zusätzlich nur, wenn er in der Config eingeschaltet ist.
                    .displayItems((params, out) -> ITEMS.getEntries().forEach(i -> {
                        // Each item must pass every feature's inTab check in turn; the first check
                        // that fails returns from the lambda and skips that item only.
                        if (!BroadcastRegistry.inTab(i.get())) return;
                        // The holder is compared by identity, and the config value is read each
                        // time the tab contents are built, so a changed setting takes effect on
                        // the next rebuild.
                        if (i == SynthRegistry.SYNTHESIZER_ITEM
                                && !CommonConfig.SYNTHESIZER.get()) return;
                        if (!OnAirRegistry.inTab(i.get())) return;
                        if (!RackRegistry.inTab(i.get())) return;
                        if (!ComfortRegistry.inTab(i.get())) return;
                        if (!WallsRegistry.inTab(i.get())) return;
                        // Only items that passed every check reach the tab, in the order ITEMS
                        // lists its entries.
                        out.accept(i.get());
                    }))
                    .build());

    // ------------------------------------------------------------------
    // Fassade
    // ------------------------------------------------------------------

    /** Registriert alles auf den Mod-Bus; ruft die Feature-{@code init}s. */
    public static void register(IEventBus modBus) {
        // The feature inits run first, in this fixed order; the shared registers are attached to
        // the bus only after all of them.
        SongRegistry.init(modBus);
        GroovyTriggers.init(modBus);
        TapeRecipes.init(modBus);
        BroadcastRegistry.init(modBus);
        SynthRegistry.init(modBus);
        LiveNet.init(modBus);
        OnAirRegistry.init(modBus);
        RackRegistry.init(modBus);
        ComfortRegistry.init(modBus);
        WallsRegistry.init(modBus);
        InstrumentRegistry.init(modBus);

        // Without these five calls, nothing in the shared registers would be registered, including
        // the tab and the config condition.
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        BLOCK_ENTITIES.register(modBus);
        TABS.register(modBus);
        CONDITIONS.register(modBus);
    }
}
