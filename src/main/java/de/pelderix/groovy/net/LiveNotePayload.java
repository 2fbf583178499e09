package de.pelderix.groovy.net;

import de.pelderix.groovy.Groovy;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * One live key, client to server: press or release, with pitch, instrument and
 * velocity.
 *
 * <p>{@code clientTime} is the client's clock at the key.
 */
public record LiveNotePayload(
        boolean on, int pitch, int instrument, int velocity,
        double clientTime) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<LiveNotePayload> TYPE =
            new CustomPacketPayload.Type<>(Groovy.id("live_note"));

    /**
     * Fields go on the wire in component order, so changing the order or a codec here changes the
     * format both sides must share. Pitch, instrument and velocity are var-ints, so small values
     * take one byte each.
     */
    public static final StreamCodec<ByteBuf, LiveNotePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, LiveNotePayload::on,
            ByteBufCodecs.VAR_INT, LiveNotePayload::pitch,
            ByteBufCodecs.VAR_INT, LiveNotePayload::instrument,
            ByteBufCodecs.VAR_INT, LiveNotePayload::velocity,
            ByteBufCodecs.DOUBLE, LiveNotePayload::clientTime,
            LiveNotePayload::new);

    @Override
    public CustomPacketPayload.Type<LiveNotePayload> type() {
        return TYPE;
    }
}
