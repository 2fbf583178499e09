/*
 * Asks the server for the song stored under an id. The codec is the shared TapeContents id codec
 * mapped to and from the record, so the message holds nothing but the id; SongNetwork.answer
 * replies with the song data or a missing notice.
 */
package de.pelderix.groovy.net;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.logic.song.SongId;
import de.pelderix.groovy.song.TapeContents;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client -> server: fill this id. */
public record SongRequestPayload(SongId id) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SongRequestPayload> TYPE =
            new CustomPacketPayload.Type<>(Groovy.id("song_request"));

    public static final StreamCodec<ByteBuf, SongRequestPayload> STREAM_CODEC =
            TapeContents.ID_STREAM_CODEC.map(SongRequestPayload::new, SongRequestPayload::id);

    @Override
    public CustomPacketPayload.Type<SongRequestPayload> type() {
        return TYPE;
    }
}
