/*
 * Describes the mod's item families for the recipe-viewer integrations, each as a page holding its
 * items, its lang keys and a supplier that says whether the page is shown. allPages builds the
 * full list anew on every call. pages and hidden both test each page's supplier at call time, so a
 * config change is seen by the next call. Every page therefore either appears in pages or
 * contributes all of its items to hidden, never both. The tooltip probe hooks at the end report
 * nothing: asksServer is false, serverData is an empty tag and lines is an empty list.
 */
package de.pelderix.groovy.compat;

import de.pelderix.groovy.broadcast.BroadcastRegistry;
import de.pelderix.groovy.comfort.ComfortRegistry;
import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.onair.OnAirRegistry;
import de.pelderix.groovy.rack.RackRegistry;
import de.pelderix.groovy.song.SongRegistry;
import de.pelderix.groovy.synth.SynthRegistry;
import de.pelderix.groovy.walls.WallsRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Info pages for the recipe-viewer compats. A "page" is one item family
 * with its lang keys; it is listed while its config switch is on, and the
 * items of switched-off pages are collected for hiding.
 */
public final class GroovyInfo {
    private GroovyInfo() {}

    /** One item family, shown while {@code enabled} is true. */
    public record Page(List<Item> items, List<String> keys, BooleanSupplier enabled) {}

    /**
     * The blank tape and tape pages use a constant true supplier, so they are never hidden. The
     * station and antenna mast pages share the STATION switch, so one setting hides both. The
     * radio and pocket radio pages share the "jei.groovy.radio.static" key.
     */
    public static List<Page> allPages() { return List.of(
            new Page(List.of(SongRegistry.BLANK_TAPE.get()),
                    List.of("jei.groovy.blank_tape"),
                    () -> true),
            new Page(List.of(SongRegistry.TAPE.get()),
                    List.of("jei.groovy.tape", "jei.groovy.tape.copy"),
                    () -> true),
            new Page(List.of(BroadcastRegistry.STATION_ITEM.get()),
                    List.of("jei.groovy.broadcast_station",
                            "jei.groovy.broadcast_station.owner"),
                    CommonConfig.STATION::get),
            new Page(List.of(BroadcastRegistry.ANTENNA_MAST_ITEM.get()),
                    List.of("jei.groovy.antenna_mast"),
                    CommonConfig.STATION::get),
            new Page(List.of(BroadcastRegistry.RADIO_ITEM.get()),
                    List.of("jei.groovy.radio", "jei.groovy.radio.static"),
                    CommonConfig.RADIO::get),
            new Page(List.of(BroadcastRegistry.POCKET_RADIO.get()),
                    List.of("jei.groovy.pocket_radio", "jei.groovy.radio.static"),
                    CommonConfig.POCKET_RADIO::get),
            new Page(List.of(SynthRegistry.SYNTHESIZER_ITEM.get()),
                    List.of("jei.groovy.synthesizer", "jei.groovy.synthesizer.import"),
                    CommonConfig.SYNTHESIZER::get),
            new Page(List.of(OnAirRegistry.ON_AIR_SIGN_ITEM.get()),
                    List.of("jei.groovy.on_air_sign", "jei.groovy.on_air_sign.redstone"),
                    CommonConfig.ON_AIR_SIGN::get),
            new Page(List.of(OnAirRegistry.BROADCAST_MICROPHONE_ITEM.get()),
                    List.of("jei.groovy.broadcast_microphone"),
                    CommonConfig.BROADCAST_MICROPHONE::get),
            new Page(List.of(RackRegistry.CASSETTE_RACK_ITEM.get()),
                    List.of("jei.groovy.cassette_rack", "jei.groovy.cassette_rack.automation"),
                    CommonConfig.CASSETTE_RACK::get),
            new Page(List.of(RackRegistry.MONITOR_SPEAKER_ITEM.get()),
                    List.of("jei.groovy.monitor_speaker"),
                    CommonConfig.MONITOR_SPEAKER::get),
            new Page(List.of(ComfortRegistry.STUDIO_COUCH_ITEM.get()),
                    List.of("jei.groovy.studio_couch"),
                    CommonConfig.STUDIO_COUCH::get),
            new Page(List.of(ComfortRegistry.COFFEE_MUG_ITEM.get()),
                    List.of("jei.groovy.coffee_mug"),
                    CommonConfig.COFFEE_MUG::get),
            // One page covers all three foam colours.
            new Page(List.of(WallsRegistry.ACOUSTIC_FOAM_ITEM.get(),
                            WallsRegistry.BLUE_ACOUSTIC_FOAM_ITEM.get(),
                            WallsRegistry.RED_ACOUSTIC_FOAM_ITEM.get()),
                    List.of("jei.groovy.acoustic_foam"),
                    CommonConfig.ACOUSTIC_FOAM::get),
            new Page(List.of(WallsRegistry.STUDIO_RUG_ITEM.get()),
                    List.of("jei.groovy.studio_rug"),
                    CommonConfig.STUDIO_RUG::get),
            new Page(List.of(WallsRegistry.DESK_LAMP_ITEM.get()),
                    List.of("jei.groovy.desk_lamp"),
                    CommonConfig.DESK_LAMP::get),
            new Page(List.of(WallsRegistry.FLOOR_LAMP_ITEM.get()),
                    List.of("jei.groovy.floor_lamp"),
                    CommonConfig.FLOOR_LAMP::get)
    ); }

    /** The {@link #allPages page list} with the switched-off families dropped. */
    public static List<Page> pages() {
        // Evaluates each supplier once for this call. Stream.toList returns an unmodifiable list.
        return allPages().stream().filter(p -> p.enabled().getAsBoolean()).toList();
    }

    /** The items of the currently switched-off families, ready to hide. */
    public static List<ItemStack> hidden() {
        // Each item of a switched-off page becomes its own single ItemStack, so turning off the
        // acoustic foam page adds three stacks.
        List<ItemStack> out = new ArrayList<>();
        for (Page p : allPages()) {
            if (!p.enabled().getAsBoolean()) p.items().forEach(i -> out.add(new ItemStack(i)));
        }
        return out;
    }

    /** Whether the tooltip probe asks the server for this block; currently never. */
    public static boolean asksServer(BlockState state) { return false; }

    /** The server's half of the probe; currently empty. */
    public static CompoundTag serverData(ServerLevel level, BlockPos pos, BlockState state, @Nullable BlockEntity be) {
        // A fresh empty tag on every call, which matches asksServer reporting that nothing is
        // requested.
        return new CompoundTag();
    }

    /** Turns what the server sent into extra tooltip lines; currently none. */
    public static List<Component> lines(CompoundTag data) { return new ArrayList<>(); }
}
