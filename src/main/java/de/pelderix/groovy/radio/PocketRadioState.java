/*
 * Immutable tuning state of a pocket radio, with a codec for saved data and a stream codec for the
 * network. Missing saved fields decode to the default frequency and off. The compact constructor
 * clamps every frequency, including those built by withOn and tuned.
 */
package de.pelderix.groovy.radio;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.pelderix.groovy.logic.reception.Frequency;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** What a pocket radio is tuned to and whether it is switched on. */
public record PocketRadioState(int frequency, boolean on) {

    public static final PocketRadioState DEFAULT = new PocketRadioState(Frequency.DEFAULT, false);

    public static final Codec<PocketRadioState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("frequency", Frequency.DEFAULT).forGetter(PocketRadioState::frequency),
            Codec.BOOL.optionalFieldOf("on", false).forGetter(PocketRadioState::on)
    ).apply(i, PocketRadioState::new));

    /**
     * The frequency travels as a variable-length int, followed by the power flag as a boolean.
     */
    public static final StreamCodec<ByteBuf, PocketRadioState> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PocketRadioState::frequency,
            ByteBufCodecs.BOOL, PocketRadioState::on,
            PocketRadioState::new);

    public PocketRadioState {
        // keep decoded values inside the valid frequency range
        frequency = Frequency.clamp(frequency);
    }

    public PocketRadioState withOn(boolean on) {
        return new PocketRadioState(frequency, on);
    }

    /**
     * Uses neither field of this state; the result depends only on the arguments.
     */
    public PocketRadioState tuned(int frequency, boolean on) {
        return new PocketRadioState(frequency, on);
    }
}
