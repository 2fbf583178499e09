/*
 * Reports the result of a save attempt to the client: block position, success flag, song id as
 * text and a translation key. The codec limits the id to 32 characters and the key to 128.
 * SongNetwork fills the id from SongId.hex on success and leaves it empty on refusal.
 */
package de.pelderix.groovy.net;

import de.pelderix.groovy.Groovy;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server -> client: the outcome of every save attempt. A refusal carries an
 * empty {@code songId}; {@code message} is a translation key.
 */
public record SongSavedPayload(BlockPos pos, boolean ok, String songId, String message) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SongSavedPayload> TYPE =
            new CustomPacketPayload.Type<>(Groovy.id("song_saved"));

    public static final StreamCodec<ByteBuf, SongSavedPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SongSavedPayload::pos,
            ByteBufCodecs.BOOL, SongSavedPayload::ok,
            ByteBufCodecs.stringUtf8(32), SongSavedPayload::songId,
            ByteBufCodecs.stringUtf8(128), SongSavedPayload::message,
            SongSavedPayload::new);

    @Override
    public CustomPacketPayload.Type<SongSavedPayload> type() {
        return TYPE;
    }
}
