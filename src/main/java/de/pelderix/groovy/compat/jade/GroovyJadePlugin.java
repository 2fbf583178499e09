/*
 * Shows the broadcast details of station and radio blocks in Jade's look-at tooltip. On the
 * server, each Tip builds a compound from the block entity through BroadcastInfo and stores it
 * under the "groovy" key of the data Jade sends. On the client, the same Tip turns that compound
 * back into text lines. One record serves as both the server data provider and the client
 * component, so the key and uid are shared by both halves. Common registration ties each Tip to
 * its block entity class, and client registration ties it to its block class.
 */
package de.pelderix.groovy.compat.jade;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.compat.BroadcastInfo;
import de.pelderix.groovy.radio.RadioBlock;
import de.pelderix.groovy.radio.RadioBlockEntity;
import de.pelderix.groovy.station.StationBlock;
import de.pelderix.groovy.station.StationBlockEntity;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

/**
 * What a station or radio knows about its broadcast ({@link BroadcastInfo}) as HUD lines
 * while looking at it.
 */
@WailaPlugin
public class GroovyJadePlugin implements IWailaPlugin {

    /**
     * Set once common registration has run; volatile so that a read on another thread sees the
     * write.
     */
    private static volatile boolean registered;

    /** Whether the plugin loaded. */
    public static boolean registered() {
        return registered;
    }

    /**
     * Pairs a uid and a block entity type with a server-side builder of the data tag and a
     * client-side reader that turns that tag into lines.
     */
    record Tip<T extends BlockEntity>(ResourceLocation uid, Class<T> type,
            BiFunction<ServerLevel, T, CompoundTag> data,
            Function<CompoundTag, List<Component>> lines)
            implements IBlockComponentProvider, IServerDataProvider<BlockAccessor> {

        @Override
        public ResourceLocation getUid() {
            return uid;
        }

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            // Reads back the same "groovy" key that appendServerData writes, and adds each
            // produced line to the tooltip in order.
            lines.apply(accessor.getServerData().getCompound("groovy")).forEach(tooltip::add);
        }

        @Override
        public void appendServerData(CompoundTag tag, BlockAccessor accessor) {
            // Fills the tag only on a server level and only for a block entity of this Tip's type,
            // so the cast below cannot fail; otherwise nothing is written under the key.
            if (accessor.getLevel() instanceof ServerLevel level
                    && type.isInstance(accessor.getBlockEntity())) {
                tag.put("groovy", data.apply(level, type.cast(accessor.getBlockEntity())));
            }
        }
    }

    static final Tip<StationBlockEntity> STATION = new Tip<>(Groovy.id("station"),
            StationBlockEntity.class, BroadcastInfo::stationData, BroadcastInfo::stationLines);
    static final Tip<RadioBlockEntity> RADIO = new Tip<>(Groovy.id("radio"),
            RadioBlockEntity.class, BroadcastInfo::radioData, BroadcastInfo::radioLines);

    @Override
    public void register(IWailaCommonRegistration r) {
        r.registerBlockDataProvider(STATION, StationBlockEntity.class);
        r.registerBlockDataProvider(RADIO, RadioBlockEntity.class);
        // Set only after both data providers are registered.
        registered = true;
    }

    @Override
    public void registerClient(IWailaClientRegistration r) {
        r.registerBlockComponent(STATION, StationBlock.class);
        r.registerBlockComponent(RADIO, RadioBlock.class);
    }
}
