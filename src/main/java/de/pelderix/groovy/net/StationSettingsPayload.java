/*
 * Sends every setting of the station at a position from client to server in one message:
 * frequency, name, a redstone value and two flags. The codec writes them in component order, and
 * the name is capped at 64 characters on both sides, so a longer name fails to encode or decode.
 */
package de.pelderix.groovy.net;

import de.pelderix.groovy.Groovy;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client to server: the full settings of a station. */
public record StationSettingsPayload(
        BlockPos pos,
        int frequency,
        String name,
        int redstone,
        boolean enabled,
        boolean automation) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<StationSettingsPayload> TYPE =
            new CustomPacketPayload.Type<>(Groovy.id("station_settings"));

    public static final StreamCodec<ByteBuf, StationSettingsPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, StationSettingsPayload::pos,
            ByteBufCodecs.VAR_INT, StationSettingsPayload::frequency,
            ByteBufCodecs.stringUtf8(64), StationSettingsPayload::name,
            ByteBufCodecs.VAR_INT, StationSettingsPayload::redstone,
            ByteBufCodecs.BOOL, StationSettingsPayload::enabled,
            ByteBufCodecs.BOOL, StationSettingsPayload::automation,
            StationSettingsPayload::new);

    @Override
    public CustomPacketPayload.Type<StationSettingsPayload> type() {
        return TYPE;
    }
}
