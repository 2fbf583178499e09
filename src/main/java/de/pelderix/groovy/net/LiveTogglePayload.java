/*
 * Client request to turn live play of the synthesizer at a position on or off; the composite codec
 * writes the position and then the flag, and decodes them in that order into a new record.
 */
package de.pelderix.groovy.net;

import de.pelderix.groovy.Groovy;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client to server: switch live play of a synthesizer on or off. {@code on}
 * carries the player's choice.
 */
public record LiveTogglePayload(BlockPos synth, boolean on) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<LiveTogglePayload> TYPE =
            new CustomPacketPayload.Type<>(Groovy.id("live_toggle"));

    public static final StreamCodec<ByteBuf, LiveTogglePayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, LiveTogglePayload::synth,
            ByteBufCodecs.BOOL, LiveTogglePayload::on,
            LiveTogglePayload::new);

    @Override
    public CustomPacketPayload.Type<LiveTogglePayload> type() {
        return TYPE;
    }
}
