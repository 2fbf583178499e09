package de.pelderix.groovy.net;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.logic.song.SongId;
import de.pelderix.groovy.song.TapeContents;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server to client: the song you asked for is not here, or ({@code busy}) your
 * request came faster than the server answers songs.
 */
public record SongMissingPayload(SongId id, boolean busy) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SongMissingPayload> TYPE =
            new CustomPacketPayload.Type<>(Groovy.id("song_missing"));

    /**
     * When busy is false, the library has no such song. When busy is true, the player's request
     * bucket was empty, so the song may exist and can be asked for again later.
     */
    public static final StreamCodec<ByteBuf, SongMissingPayload> STREAM_CODEC = StreamCodec.composite(
            TapeContents.ID_STREAM_CODEC, SongMissingPayload::id,
            ByteBufCodecs.BOOL, SongMissingPayload::busy,
            SongMissingPayload::new);

    @Override
    public CustomPacketPayload.Type<SongMissingPayload> type() {
        return TYPE;
    }
}
