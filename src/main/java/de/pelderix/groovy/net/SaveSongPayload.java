/*
 * Carries an encoded song from the client to the server, together with the block to save it at.
 * The codec caps the byte array at SongLimits.MAX_ENCODED_BYTES, so a longer array fails to decode
 * before the handler runs; SongNetwork.save then checks the position and decodes the bytes.
 */
package de.pelderix.groovy.net;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.logic.song.SongLimits;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client to server: an encoded song to save at a block. The server decodes,
 * names and stores it.
 */
public record SaveSongPayload(BlockPos pos, byte[] song) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SaveSongPayload> TYPE =
            new CustomPacketPayload.Type<>(Groovy.id("save_song"));

    public static final StreamCodec<ByteBuf, SaveSongPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SaveSongPayload::pos,
            ByteBufCodecs.byteArray(SongLimits.MAX_ENCODED_BYTES), SaveSongPayload::song,
            SaveSongPayload::new);

    @Override
    public CustomPacketPayload.Type<SaveSongPayload> type() {
        return TYPE;
    }
}
