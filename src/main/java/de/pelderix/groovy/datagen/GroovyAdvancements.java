/*
 * Generates the mod's five advancements as two branches from one root. One branch runs from saving
 * a song, to placing a station, to going live; the other has root lead straight to tuning a radio.
 * Each builder saves through the given consumer and returns a holder, and a child takes its
 * parent's holder, so a parent must be saved before its children. Criteria mix vanilla inventory
 * and block-placement triggers with the mod's own triggers from GroovyTriggers. Titles and
 * descriptions are translation keys built from each id's path, so language files must supply both
 * keys for every advancement.
 */
package de.pelderix.groovy.datagen;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.advancement.GroovyTriggers;
import de.pelderix.groovy.broadcast.BroadcastRegistry;
import de.pelderix.groovy.song.SongRegistry;
import de.pelderix.groovy.synth.SynthRegistry;

import java.util.function.Consumer;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementRequirements;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.critereon.InventoryChangeTrigger;
import net.minecraft.advancements.critereon.ItemUsedOnLocationTrigger;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.data.AdvancementProvider;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

/**
 * The advancements of the mod, built on the criteria
 * {@link de.pelderix.groovy.advancement.GroovyTriggers} fires.
 */
final class GroovyAdvancements implements AdvancementProvider.AdvancementGenerator {

    /**
     * These ids also name the saved advancement files, and their paths feed the translation keys;
     * renaming one changes both.
     */
    static final ResourceLocation ROOT = Groovy.id("root");
    static final ResourceLocation LABEL_IT = Groovy.id("label_it");
    static final ResourceLocation FIRST_LIGHT = Groovy.id("first_light");
    static final ResourceLocation TUNED_IN = Groovy.id("tuned_in");
    static final ResourceLocation ON_AIR = Groovy.id("on_air");

    /**
     * Saves run in parent-first order, because each later builder needs the holder an earlier save
     * returned.
     */
    @Override
    public void generate(HolderLookup.Provider registries, Consumer<AdvancementHolder> saver,
                         ExistingFileHelper files) {

        // The root is earned by holding any one of a blank tape, a radio or a
        // synthesizer; its background is one of the mod's own block textures.
        AdvancementHolder root = Advancement.Builder.advancement()
                .display(
                        BroadcastRegistry.RADIO_ITEM.get(),
                        title(ROOT),
                        description(ROOT),
                        Groovy.id("textures/block/acoustic_foam.png"),
                        AdvancementType.TASK,
                        false, false, false)
                .addCriterion("has_blank_tape", has(SongRegistry.BLANK_TAPE.get()))
                .addCriterion("has_radio", has(BroadcastRegistry.RADIO_ITEM.get()))
                .addCriterion("has_synthesizer", has(SynthRegistry.SYNTHESIZER_ITEM.get()))
                .requirements(AdvancementRequirements.Strategy.OR)
                .save(saver, ROOT, files);

        // The three flags are show toast, announce to chat and hidden: children pop a toast and
        // announce, while the root does neither. Only the root passes a background texture;
        // children pass null. A single criterion means the default requirements are met as soon as
        // it fires.
        AdvancementHolder labelIt = Advancement.Builder.advancement()
                .parent(root)
                .display(
                        SongRegistry.TAPE.get(),
                        title(LABEL_IT),
                        description(LABEL_IT),
                        null,
                        AdvancementType.TASK,
                        true, true, false)
                .addCriterion("saved_song", GroovyTriggers.criterion(GroovyTriggers.SAVED_SONG))
                .save(saver, LABEL_IT, files);

        // The vanilla placedBlock criterion is met when a player places the station block.
        AdvancementHolder firstLight = Advancement.Builder.advancement()
                .parent(labelIt)
                .display(
                        BroadcastRegistry.STATION_ITEM.get(),
                        title(FIRST_LIGHT),
                        description(FIRST_LIGHT),
                        null,
                        AdvancementType.TASK,
                        true, true, false)
                .addCriterion("placed_station", ItemUsedOnLocationTrigger.TriggerInstance
                        .placedBlock(BroadcastRegistry.STATION.get()))
                .save(saver, FIRST_LIGHT, files);

        // Going live: a goal that follows "First Light".
        Advancement.Builder.advancement()
                .parent(firstLight)
                .display(
                        SynthRegistry.SYNTHESIZER_ITEM.get(),
                        title(ON_AIR),
                        description(ON_AIR),
                        null,
                        AdvancementType.GOAL,
                        true, true, false)
                .addCriterion("went_live", GroovyTriggers.criterion(GroovyTriggers.WENT_LIVE))
                .save(saver, ON_AIR, files);

        // Tuning a radio, a second branch from the root.
        Advancement.Builder.advancement()
                .parent(root)
                .display(
                        BroadcastRegistry.RADIO_ITEM.get(),
                        title(TUNED_IN),
                        description(TUNED_IN),
                        null,
                        AdvancementType.TASK,
                        true, true, false)
                .addCriterion("tuned_radio", GroovyTriggers.criterion(GroovyTriggers.TUNED_RADIO))
                .save(saver, TUNED_IN, files);
    }

    /**
     * Wraps the vanilla item check, which is met once the player's inventory holds the item; the
     * root uses it three times under an OR strategy.
     */
    private static Criterion<InventoryChangeTrigger.TriggerInstance> has(ItemLike item) {
        return InventoryChangeTrigger.TriggerInstance.hasItems(item);
    }

    /** Translation keys are derived from the advancement's path. */
    private static Component title(ResourceLocation id) {
        // For LABEL_IT the path is "label_it", giving the key
        // "advancements.groovy.label_it.title".
        return Component.translatable("advancements.groovy."
                + id.getPath() + ".title");
    }

    private static Component description(ResourceLocation id) {
        // It builds the same key as the title but ends in ".description", e.g.
        // "advancements.groovy.on_air.description" for ON_AIR.
        return Component.translatable("advancements.groovy."
                + id.getPath() + ".description");
    }
}
