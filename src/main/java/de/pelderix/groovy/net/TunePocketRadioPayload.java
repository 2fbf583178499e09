package de.pelderix.groovy.net;

import de.pelderix.groovy.Groovy;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;

/**
 * Retune the pocket radio held in {@code hand} to {@code frequency} and set its power
 * ({@code on}). The hand is sent as a single boolean (main hand or not).
 */
public record TunePocketRadioPayload(InteractionHand hand, int frequency, boolean on)
        implements CustomPacketPayload {

    public static final Type<TunePocketRadioPayload> TYPE = new Type<>(Groovy.id("tune_pocket_radio"));

    /**
     * Wire order: hand, frequency, on. Hand is one boolean: true is MAIN_HAND, false is OFF_HAND.
     * Encoding maps only MAIN_HAND to true. Frequency is a VarInt, so a negative value takes five
     * bytes.
     */
    public static final StreamCodec<ByteBuf, TunePocketRadioPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL.map(main -> main ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND,
                    h -> h == InteractionHand.MAIN_HAND),
            TunePocketRadioPayload::hand,
            ByteBufCodecs.VAR_INT, TunePocketRadioPayload::frequency,
            ByteBufCodecs.BOOL, TunePocketRadioPayload::on,
            TunePocketRadioPayload::new);

    @Override
    public Type<TunePocketRadioPayload> type() {
        return TYPE;
    }
}
