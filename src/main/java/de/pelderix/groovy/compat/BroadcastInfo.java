/*
 * Collects what a broadcast station or a radio block is carrying and turns it into two forms: a
 * string-keyed map describing the current song, and Jade tooltip tags that are read back into
 * coloured, translated lines. The core nowPlaying overload takes an index entry, a live flag and a
 * game time, and the station and radio overloads derive those three from the block entity.
 * stationData and radioData write the tags, and stationLines and radioLines read the same keys, so
 * renaming a key on one side means renaming it on the other. Frequencies travel as integer tenths
 * of MHz, and mhz and tenths convert between the two.
 */
package de.pelderix.groovy.compat;

import de.pelderix.groovy.broadcast.BroadcastSettings;
import de.pelderix.groovy.logic.reception.Frequency;
import de.pelderix.groovy.logic.reception.Playlist;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.radio.RadioBlockEntity;
import de.pelderix.groovy.song.SongLibrary;
import de.pelderix.groovy.station.StationBlockEntity;
import de.pelderix.groovy.station.StationIndex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * What a block reports about what it carries: station, frequency, the
 * song on the air, the live toggle, the range and the on-air state. The
 * {@code mhz}/{@code tenths} helpers convert between MHz and integer
 * tenths; a non-finite or out-of-band (87.5-108.0) value is rejected.
 */
public final class BroadcastInfo {
    private BroadcastInfo() {}

    public static final List<String> JADE_UIDS = List.of("station", "radio");

    /**
     * Divides by 10.0 so the result keeps its fraction, e.g. 1075 gives 107.5.
     */
    public static double mhz(int tenths) { return tenths / 10.0; }

    /**
     * Returns empty for NaN or infinity, for a value that isn't a whole tenth, and for a result
     * outside Frequency.MIN..MAX.
     */
    public static OptionalInt tenths(double mhz) {
        if (!Double.isFinite(mhz)) return OptionalInt.empty();
        double scaled = mhz * 10.0;
        long rounded = Math.round(scaled);
        // The 1e-6 tolerance absorbs binary rounding, so 98.1 (scaled to about 981.0000000000001)
        // is accepted as 981. A value like 98.15 scales to 981.5 and is 0.5 away from the rounded
        // 982, so it is rejected.
        if (Math.abs(scaled - rounded) > 1.0e-6 || rounded < Frequency.MIN || rounded > Frequency.MAX) return OptionalInt.empty();
        return OptionalInt.of((int) rounded);
    }

    /** Now playing on an entry, or empty when nothing plays and it isn't live. */
    public static Optional<Map<String, Object>> nowPlaying(ServerLevel level, StationIndex.Entry entry, boolean live, long now) {
        Optional<StationIndex.Playing> playing = entry.playing(now);
        // A live entry with no track still yields a map, but it holds only station, frequency and
        // live. The song keys below exist only when something plays.
        if (playing.isEmpty() && !live) return Optional.empty();
        Map<String, Object> out = new LinkedHashMap<>();
        // An unnamed entry shows its formatted frequency in place of a name.
        out.put("station", entry.name().isEmpty() ? Frequency.format(entry.frequency()) : entry.name());
        out.put("frequency", mhz(entry.frequency()));
        out.put("live", live);
        playing.ifPresent(p -> {
            Optional<Song> song = SongLibrary.of(level.getServer()).get(p.track().song());
            out.put("title", song.map(Song::title).orElse(""));
            out.put("author", song.map(Song::author).orElse(""));
            // Slot is made 1-based for display: stored slot 0 shows as 1.
            out.put("slot", p.track().slot() + 1);
            // The effective time: a paused clock stops the position.
            Playlist.Clock clock = entry.clock();
            long at = clock.paused() ? clock.pausedAt() : now;
            double length = p.track().ticks() / (double) Playlist.TICKS_PER_SECOND;
            // The elapsed time is clamped to the track length, so a start tick after the effective
            // time gives 0 and a time past the end gives the full length.
            double position = Math.max(0.0, Math.min(length, (at - p.startTick()) / (double) Playlist.TICKS_PER_SECOND));
            // Position and length are rounded to a tenth of a second by tenth.
            out.put("position", tenth(position));
            out.put("length", tenth(length));
            // This paused flag comes from the playing track, while the clock's own paused state
            // only chooses the time used above.
            out.put("paused", p.paused());
        });
        return Optional.of(out);
    }

    public static Optional<Map<String, Object>> nowPlaying(ServerLevel level, StationBlockEntity station) {
        return nowPlaying(level, station.entry(), station.live(), level.getGameTime());
    }

    public static Optional<Map<String, Object>> nowPlaying(ServerLevel level, RadioBlockEntity radio) {
        // Gives empty when the radio has no reception. A station whose position isn't loaded, or
        // whose block there isn't a station, counts as not live.
        return radio.reception().flatMap(h -> {
            StationIndex.Entry entry = h.station().entry();
            boolean live = level.isLoaded(entry.pos())
                    && level.getBlockEntity(entry.pos()) instanceof StationBlockEntity s && s.live();
            return nowPlaying(level, entry, live, level.getGameTime());
        });
    }

    /** 0..1 rounded to hundredths; 0 off-tune. */
    public static double signal(RadioBlockEntity radio) {
        // Rounds to hundredths: 0.456 becomes 45.6, rounds to 46, and gives 0.46.
        return radio.reception().map(h -> Math.round(h.signal() * 100.0) / 100.0).orElse(0.0);
    }

    public static boolean onAir(StationBlockEntity station) { return station.entry().onAir(); }

    /** The on-air reach computed from the station's segments. */
    public static int range(StationBlockEntity station) { return BroadcastSettings.range(station.segments()); }

    /**
     * 12.34 seconds gives 123.4, rounds to 123, and returns 12.3.
     */
    private static double tenth(double seconds) { return Math.round(seconds * 10.0) / 10.0; }

    /** Server-side Jade payload for a station: frequency, name, on-air
     *  and live state, range and the current song. */
    public static CompoundTag stationData(ServerLevel level, StationBlockEntity station) {
        CompoundTag tag = new CompoundTag();
        // The raw tenths are stored here; stationLines formats them for display.
        tag.putInt("frequency", station.frequency());
        tag.putString("name", station.name());
        tag.putBoolean("on_air", onAir(station));
        tag.putBoolean("live", station.live());
        tag.putInt("range", range(station));
        // Only the title and author from the map reach the tag.
        nowPlaying(level, station).ifPresent(p -> putSong(tag, p));
        return tag;
    }

    /** Server-side Jade payload for a radio: frequency, power,
     *  signal and the listened station. */
    public static CompoundTag radioData(ServerLevel level, RadioBlockEntity radio) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("frequency", radio.frequency());
        tag.putBoolean("on", radio.on());
        radio.reception().ifPresent(h -> {
            // The signal is stored as a whole percent, so 0.456 becomes 46. When there is no
            // reception the key is absent, and radioLines reads that as no signal.
            tag.putInt("signal", (int) Math.round(h.signal() * 100.0));
            String name = h.station().entry().name();
            // The name may be empty; radioLines then shows the signal without a station.
            tag.putString("station", name);
        });
        return tag;
    }

    private static void putSong(CompoundTag tag, Map<String, Object> playing) {
        // The title key is missing when a live entry has no track, so nothing is written.
        if (!playing.containsKey("title")) return;
        tag.putString("title", (String) playing.get("title"));
        tag.putString("author", (String) playing.get("author"));
    }

    /** Renders a station payload as translated lines. */
    public static List<Component> stationLines(CompoundTag data) {
        List<Component> out = new ArrayList<>();
        // A tag without a frequency, such as an empty one, renders no lines at all.
        if (!data.contains("frequency")) return out;
        out.add(tuned(data.getInt("frequency"), data.getString("name")));
        // Live takes precedence: a live station shows the live line even when it is also on air.
        if (data.getBoolean("live")) {
            out.add(Component.translatable("jade.groovy.station.live").withStyle(ChatFormatting.RED));
        } else if (data.getBoolean("on_air")) {
            out.add(Component.translatable("jade.groovy.station.on_air").withStyle(ChatFormatting.GREEN));
        } else {
            out.add(Component.translatable("jade.groovy.station.off_air").withStyle(ChatFormatting.GRAY));
        }
        if (data.contains("title")) out.add(song(data.getString("title"), data.getString("author")));
        out.add(Component.translatable("jade.groovy.station.range", data.getInt("range")).withStyle(ChatFormatting.GRAY));
        return out;
    }

    /** Renders a radio payload as translated lines. */
    public static List<Component> radioLines(CompoundTag data) {
        List<Component> out = new ArrayList<>();
        if (!data.contains("frequency")) return out;
        out.add(Component.translatable("jade.groovy.frequency", Frequency.format(data.getInt("frequency"))));
        // The off check comes first, so a signal stored in the tag is not shown while on is false.
        if (!data.getBoolean("on")) {
            out.add(Component.translatable("jade.groovy.radio.off").withStyle(ChatFormatting.GRAY));
        } else if (data.contains("signal")) {
            Component signal = Component.translatable("jade.groovy.radio.signal", data.getInt("signal") + "%");
            String station = data.getString("station");
            out.add(station.isEmpty() ? signal
                    : Component.translatable("jade.groovy.radio.signal_from", signal, station));
        } else {
            out.add(Component.translatable("jade.groovy.radio.no_signal").withStyle(ChatFormatting.GRAY));
        }
        return out;
    }

    private static Component tuned(int frequency, String name) {
        Component mhz = Component.translatable("jade.groovy.frequency", Frequency.format(frequency));
        // An empty name shows the bare frequency component.
        return name.isEmpty() ? mhz : Component.translatable("jade.groovy.station.tuned", mhz, name);
    }

    private static Component song(String title, String author) {
        // An empty title falls back to the untitled tape key. An empty author picks the song key
        // without an author.
        Component t = title.isEmpty() ? Component.translatable("item.groovy.tape.untitled") : Component.literal(title);
        Component line = author.isEmpty()
                ? Component.translatable("jade.groovy.station.song", t)
                : Component.translatable("jade.groovy.station.song_by", t, author);
        return line.withStyle(ChatFormatting.AQUA);
    }
}
