/*
 * Carries a client's request to retune one radio block. STREAM_CODEC writes the position, the
 * frequency and the power flag in that order, and the canonical constructor rebuilds the record
 * from them.
 */
package de.pelderix.groovy.net;

import de.pelderix.groovy.Groovy;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: re-tune the radio at {@code pos} to {@code frequency} and set its power
 * ({@code on}).
 */
public record TuneRadioPayload(BlockPos pos, int frequency, boolean on) implements CustomPacketPayload {

    public static final Type<TuneRadioPayload> TYPE = new Type<>(Groovy.id("tune_radio"));

    /**
     * Field order here is the wire order, so reordering these pairs breaks decoding on the other
     * side.
     */
    public static final StreamCodec<ByteBuf, TuneRadioPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, TuneRadioPayload::pos,
            ByteBufCodecs.VAR_INT, TuneRadioPayload::frequency,
            ByteBufCodecs.BOOL, TuneRadioPayload::on,
            TuneRadioPayload::new);

    @Override
    public Type<TuneRadioPayload> type() {
        return TYPE;
    }
}
