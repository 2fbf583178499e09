package de.pelderix.groovy.song;

import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongId;
import de.pelderix.groovy.logic.song.SongLimits;
import de.pelderix.groovy.logic.song.SongText;

/**
 * What a tape knows: the id of the song it holds, plus title, author, bars and tempo copied from the song so they
 * can be shown without reading the library. Persistent and synced to clients.
 */
public record TapeContents(SongId id, String title, String author, int bars, int tempo) {
    /** A song id as its hex string. */
    public static final com.mojang.serialization.Codec<SongId> ID_CODEC =
            com.mojang.serialization.Codec.STRING.comapFlatMap(s -> SongId.parse(s)
                    .map(com.mojang.serialization.DataResult::success)
                    .orElseGet(() -> com.mojang.serialization.DataResult.error(() -> "not a song id: " + s)),
                    SongId::hex);

    /**
     * Only the id is required. Missing fields decode as an empty title and author, 1 bar and tempo
     * 120.
     */
    public static final com.mojang.serialization.Codec<TapeContents> CODEC =
            com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
                    ID_CODEC.fieldOf("id").forGetter(TapeContents::id),
                    com.mojang.serialization.Codec.STRING.optionalFieldOf("title", "").forGetter(TapeContents::title),
                    com.mojang.serialization.Codec.STRING.optionalFieldOf("author", "").forGetter(TapeContents::author),
                    com.mojang.serialization.Codec.INT.optionalFieldOf("bars", 1).forGetter(TapeContents::bars),
                    com.mojang.serialization.Codec.INT.optionalFieldOf("tempo", 120).forGetter(TapeContents::tempo))
                    .apply(i, TapeContents::new));

    // -------------------------------------------------------------- wire

    public static final net.minecraft.network.codec.StreamCodec<io.netty.buffer.ByteBuf, SongId>
            ID_STREAM_CODEC = net.minecraft.network.codec.ByteBufCodecs.stringUtf8(32)
            .map(s -> SongId.parse(s).orElseThrow(() -> new IllegalArgumentException("not a song id")), SongId::hex);

    /** Id, title, author, and varints for bars and tempo. */
    public static final net.minecraft.network.codec.StreamCodec<io.netty.buffer.ByteBuf, TapeContents> STREAM_CODEC =
            net.minecraft.network.codec.StreamCodec.composite(
                    ID_STREAM_CODEC, TapeContents::id,
                    net.minecraft.network.codec.ByteBufCodecs.stringUtf8(128), TapeContents::title,
                    net.minecraft.network.codec.ByteBufCodecs.stringUtf8(64), TapeContents::author,
                    net.minecraft.network.codec.ByteBufCodecs.VAR_INT, TapeContents::bars,
                    net.minecraft.network.codec.ByteBufCodecs.VAR_INT, TapeContents::tempo,
                    TapeContents::new);

    /**
     * Every path that builds contents passes through here (both codecs and of()), so titles are
     * always clipped to 32 and authors to 16.
     */
    public TapeContents {
        title = SongText.clean(title, SongLimits.MAX_TITLE_CODE_POINTS);
        author = SongText.clean(author, SongLimits.MAX_AUTHOR_CODE_POINTS);
    }

    /** The contents of a tape holding the given song. */
    public static TapeContents of(SongId id, Song song) {
        // The id is taken as given and not recomputed from the song, so callers must pass the id
        // the song was stored under.
        return new TapeContents(id, song.title(), song.author(), song.bars(), song.tempo());
    }

}
