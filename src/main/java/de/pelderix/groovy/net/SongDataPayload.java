/*
 * Answers a song request with the encoded bytes stored under a SongId. The id uses the codec
 * shared with TapeContents, and the array is capped at SongLimits.MAX_ENCODED_BYTES, the same cap
 * a save upload must meet.
 */
package de.pelderix.groovy.net;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.logic.song.SongId;
import de.pelderix.groovy.logic.song.SongLimits;
import de.pelderix.groovy.song.TapeContents;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server -> client: the bytes behind an id. */
public record SongDataPayload(SongId id, byte[] song) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SongDataPayload> TYPE =
            new CustomPacketPayload.Type<>(Groovy.id("song_data"));

    public static final StreamCodec<ByteBuf, SongDataPayload> STREAM_CODEC = StreamCodec.composite(
            TapeContents.ID_STREAM_CODEC, SongDataPayload::id,
            ByteBufCodecs.byteArray(SongLimits.MAX_ENCODED_BYTES), SongDataPayload::song,
            SongDataPayload::new);

    @Override
    public CustomPacketPayload.Type<SongDataPayload> type() {
        return TYPE;
    }
}
