/*
 * Carries one live note from the server to clients: who played it, press or release, pitch,
 * instrument, velocity and stamp, plus the radios it reaches with the signal at each and the
 * performer's own pocket signal. The compact constructor cuts and copies the radio list, so every
 * instance, whether built on the server or decoded, holds at most MAX_RADIOS entries. The codec
 * writes the fields in a fixed order through write and reads them back in the same order through
 * read, so the two must change together.
 */
package de.pelderix.groovy.net;

import de.pelderix.groovy.Groovy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server to client: one performance note and the radios it reaches. */
public record LiveRelayPayload(
        int performer,
        boolean on,
        int pitch,
        int instrument,
        int velocity,
        double stamp,
        /** At most {@link #MAX_RADIOS}; longer lists are cut. */
        List<Radio> radios,
        /** The performer's own signal, or below zero for none. */
        float pocket) implements CustomPacketPayload {

    public static final int MAX_RADIOS = 16;

    /** A receiving radio and the signal strength at it. */
    public record Radio(BlockPos pos, float signal) {
    }

    public static final CustomPacketPayload.Type<LiveRelayPayload> TYPE =
            new CustomPacketPayload.Type<>(Groovy.id("live_relay"));

    public static final StreamCodec<FriendlyByteBuf, LiveRelayPayload> STREAM_CODEC =
            StreamCodec.ofMember(LiveRelayPayload::write, LiveRelayPayload::read);

    /** The performer holds no pocket. */
    public static final float NO_POCKET = -1.0f;

    public LiveRelayPayload {
        // Keeps the first MAX_RADIOS radios in list order and drops the rest, so 20 radios become
        // the first 16. List.copyOf also makes the stored list unmodifiable and rejects null
        // elements.
        radios = radios.size() > MAX_RADIOS
                ? List.copyOf(radios.subList(0, MAX_RADIOS))
                : List.copyOf(radios);
    }

    /** A note without a pocket. */
    public LiveRelayPayload(
            int performer, boolean on, int pitch, int instrument,
            int velocity, double stamp, List<Radio> radios) {
        // Passes NO_POCKET, which is -1, so toPocket reports no pocket.
        this(performer, on, pitch, instrument, velocity, stamp, radios, NO_POCKET);
    }

    /** Whether this note carries a pocket. */
    public boolean toPocket() {
        // Zero counts as a pocket; only negative values, such as NO_POCKET, mean none.
        return pocket >= 0.0f;
    }

    private void write(FriendlyByteBuf buffer) {
        buffer.writeVarInt(performer);
        buffer.writeBoolean(on);
        buffer.writeVarInt(pitch);
        buffer.writeVarInt(instrument);
        buffer.writeVarInt(velocity);
        buffer.writeDouble(stamp);
        // The count comes before the radios so read knows how many position and signal pairs
        // follow; the pocket float comes after them.
        buffer.writeVarInt(radios.size());
        for (Radio radio : radios) {
            buffer.writeBlockPos(radio.pos());
            buffer.writeFloat(radio.signal());
        }
        buffer.writeFloat(pocket);
    }

    private static LiveRelayPayload read(FriendlyByteBuf buffer) {
        int performer = buffer.readVarInt();
        boolean on = buffer.readBoolean();
        int pitch = buffer.readVarInt();
        int instrument = buffer.readVarInt();
        int velocity = buffer.readVarInt();
        double stamp = buffer.readDouble();
        int count = buffer.readVarInt();
        // write never sends more than MAX_RADIOS because the constructor cuts the list, so a
        // larger or negative count is rejected before it is used to size the list.
        if (count < 0 || count > MAX_RADIOS) {
            throw new IllegalArgumentException("live relay with " + count + " radios");
        }
        List<Radio> radios = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            radios.add(new Radio(buffer.readBlockPos(), buffer.readFloat()));
        }
        // The pocket is read last, matching write; Java evaluates the arguments left to right, so
        // reading it inside the constructor call keeps the wire order.
        return new LiveRelayPayload(performer, on, pitch, instrument, velocity, stamp, radios,
                buffer.readFloat());
    }

    @Override
    public CustomPacketPayload.Type<LiveRelayPayload> type() {
        return TYPE;
    }
}
