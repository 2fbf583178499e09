/*
 * Server reply to a live play request, carrying the synthesizer position, a LiveStatus, a number
 * and, when a band exists, its station, frequency, name and performer count. refused builds a
 * reply with those band fields set to zero values and an empty name. The status travels as its
 * ordinal and is mapped back with LiveStatus.byOrdinal, so reordering the enum's constants changes
 * what the other side reads.
 */
package de.pelderix.groovy.net;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.live.LiveStatus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The server's answer to a live play request, refusal and welcome alike.
 *
 * <p>The band fields (station, frequency, name, performers) are filled only
 * when there is a band to report.</p>
 */
public record LiveStatusPayload(
        BlockPos synth,
        LiveStatus status,
        int number,
        BlockPos station,
        int frequency,
        String name,
        int performers) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<LiveStatusPayload> TYPE =
            new CustomPacketPayload.Type<>(Groovy.id("live_status"));

    public static final StreamCodec<FriendlyByteBuf, LiveStatusPayload> STREAM_CODEC =
            StreamCodec.ofMember(LiveStatusPayload::write, LiveStatusPayload::read);

    /** A status carrying no band. */
    public static LiveStatusPayload refused(BlockPos synth, LiveStatus status, int number) {
        // immutable gives a fixed copy, so a mutable BlockPos passed in cannot change the reply
        // afterwards.
        return new LiveStatusPayload(synth.immutable(), status, number, BlockPos.ZERO, 0, "", 0);
    }

    private void write(FriendlyByteBuf buffer) {
        buffer.writeBlockPos(synth);
        buffer.writeVarInt(status.ordinal());
        buffer.writeVarInt(number);
        buffer.writeBlockPos(station);
        buffer.writeVarInt(frequency);
        // The name is capped at 64 characters on write and on read, so a longer name fails to
        // encode.
        buffer.writeUtf(name, 64);
        buffer.writeVarInt(performers);
    }

    private static LiveStatusPayload read(FriendlyByteBuf buffer) {
        return new LiveStatusPayload(
                buffer.readBlockPos(),
                LiveStatus.byOrdinal(buffer.readVarInt()),
                buffer.readVarInt(),
                buffer.readBlockPos(),
                buffer.readVarInt(),
                buffer.readUtf(64),
                buffer.readVarInt());
    }

    @Override
    public CustomPacketPayload.Type<LiveStatusPayload> type() {
        return TYPE;
    }
}
