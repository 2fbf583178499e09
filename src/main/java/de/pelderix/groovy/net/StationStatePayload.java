package de.pelderix.groovy.net;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.logic.song.SongId;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: playback state of one radio. When no song is playing but
 * {@code frequency != 0}, the radio hears static; otherwise a non-playing payload means silence.
 * A non-playing payload carries only the position, the pocket flag and the frequency.
 */
public record StationStatePayload(
        BlockPos radio,
        boolean playing,
        String songId,        // "" when not playing
        long startTick,
        boolean paused,
        float signal,         // signal strength
        int frequency,
        String station,
        boolean pocket        // personal pocket radio vs. radio block
) implements CustomPacketPayload {

    /** Radio block state (not the pocket radio). */
    public StationStatePayload(BlockPos radio, boolean playing, String songId, long startTick,
                               boolean paused, float signal, int frequency, String station) {
        // Block radios are never the pocket radio, so this constructor always passes pocket =
        // false.
        this(radio, playing, songId, startTick, paused, signal, frequency, station, false);
    }

    public static final Type<StationStatePayload> TYPE = new Type<>(Groovy.id("station_state"));

    public static final StreamCodec<FriendlyByteBuf, StationStatePayload> STREAM_CODEC =
            StreamCodec.ofMember(StationStatePayload::write, StationStatePayload::read);

    /** Silence (not static): stops and clears a radio. */
    public static StationStatePayload stop(BlockPos radio) {
        // Frequency 0 makes hearsStatic() false, so this means silence. immutable() keeps a
        // mutable position the caller reuses from changing this payload.
        return new StationStatePayload(radio.immutable(), false, "", 0L, false, 0f, 0, "");
    }

    /** Nothing playing on {@code frequency}; static unless the frequency is 0. */
    public static StationStatePayload noSignal(BlockPos radio, int frequency) {
        return new StationStatePayload(radio.immutable(), false, "", 0L, false, 0f, frequency, "");
    }

    /** Silence on the pocket radio. */
    public static StationStatePayload stopPocket() {
        // The pocket flag, not the position, marks the pocket radio, so the position is fixed at
        // ZERO.
        return new StationStatePayload(BlockPos.ZERO, false, "", 0L, false, 0f, 0, "", true);
    }

    /** This state re-keyed to the pocket radio. */
    public StationStatePayload asPocket() {
        return new StationStatePayload(BlockPos.ZERO, playing, songId, startTick, paused, signal,
                frequency, station, true);
    }

    /** True if this is static (nothing playing but a frequency is tuned). */
    public boolean hearsStatic() {
        return !playing && frequency != 0;
    }

    /** Parsed song id, or empty when nothing is playing. */
    public Optional<SongId> song() {
        return playing ? SongId.parse(songId) : Optional.empty();
    }

    /**
     * Field order here must match read() exactly. Position, pocket and playing come first so
     * read() can branch on playing.
     */
    private void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(radio);
        buf.writeBoolean(pocket);
        buf.writeBoolean(playing);
        // Only the frequency is sent when not playing. songId, startTick, paused, signal and
        // station are dropped and read back as "", 0, false, 0 and "".
        if (!playing) {                          // static may still name the tuned frequency
            buf.writeVarInt(frequency);
            return;
        }
        // writeUtf fails to encode a songId longer than 32 or a station longer than 64, and read()
        // uses the same limits.
        buf.writeUtf(songId, 32);
        buf.writeVarLong(startTick);
        buf.writeBoolean(paused);
        buf.writeFloat(signal);
        buf.writeVarInt(frequency);
        buf.writeUtf(station, 64);
    }

    private static StationStatePayload read(FriendlyByteBuf buf) {
        BlockPos radio = buf.readBlockPos();
        boolean pocket = buf.readBoolean();
        boolean playing = buf.readBoolean();
        if (!playing) {                          // a silent payload or one for static
            return new StationStatePayload(radio, false, "", 0L, false, 0f, buf.readVarInt(), "", pocket);
        }
        // Java evaluates arguments left to right, so these reads run in write() order.
        return new StationStatePayload(radio, true, buf.readUtf(32), buf.readVarLong(),
                buf.readBoolean(), buf.readFloat(), buf.readVarInt(), buf.readUtf(64), pocket);
    }

    /** True if this is the same state as {@code o}, so a duplicate is ignorable. */
    public boolean sameAs(StationStatePayload o) {
        // Signals within 0.01 count as equal, so 0.500 and 0.505 are the same state and float
        // jitter alone doesn't resend.
        return o != null && radio.equals(o.radio) && pocket == o.pocket
                && playing == o.playing && songId.equals(o.songId) && startTick == o.startTick
                && paused == o.paused && frequency == o.frequency && station.equals(o.station)
                && Math.abs(signal - o.signal) < 0.01f;
    }

    @Override
    public Type<StationStatePayload> type() {
        return TYPE;
    }
}
