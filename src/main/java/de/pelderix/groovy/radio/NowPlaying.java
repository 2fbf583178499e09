/*
 * It always starts with the formatted frequency. Then it adds static when nothing is heard, or the
 * station name plus either a live marker or the current song. The parts are joined with SEPARATOR.
 */
package de.pelderix.groovy.radio;

import de.pelderix.groovy.live.LiveSessions;
import de.pelderix.groovy.logic.reception.Frequency;
import de.pelderix.groovy.logic.reception.Reception;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.song.SongLibrary;
import de.pelderix.groovy.station.StationIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;

/** Turns tuning results into a single status line for the player. */
public final class NowPlaying {

    public static final String SEPARATOR = " \u00b7 ";

    private NowPlaying() {}

    public static Component line(ServerLevel level, int frequency, Optional<Reception.Heard<StationIndex.Candidate>> heard) {
        List<Component> parts = new ArrayList<>();
        parts.add(Component.literal(Frequency.format(frequency)));

        if (heard.isEmpty()) {
            parts.add(Component.translatable("message.groovy.radio.static"));
            return join(parts);
        }

        StationIndex.Entry entry = heard.get().station().entry();
        // An unnamed station adds no part, so a nameless station with nothing playing yields the
        // frequency alone.
        if (!entry.name().isEmpty()) {
            parts.add(Component.literal(entry.name()));
        }

        // A performer at the station's position takes precedence over the scheduled track. The
        // song part is dropped when nothing plays or the library lacks the song.
        if (LiveSessions.performersAt(level.dimension(), entry.pos()) > 0) {
            parts.add(Component.translatable("message.groovy.radio.live"));
        } else {
            entry.playing(level.getGameTime())
                    .flatMap(p -> SongLibrary.of(level.getServer()).get(p.track().song()))
                    .map(NowPlaying::song)
                    .ifPresent(parts::add);
        }
        return join(parts);
    }

    /**
     * A blank title falls back to the untitled key. A blank author picks the key that takes only
     * the title as argument.
     */
    static Component song(Song song) {
        Component title = song.title().isBlank()
                ? Component.translatable("item.groovy.tape.untitled")
                : Component.literal(song.title());

        return song.author().isBlank()
                ? Component.translatable("message.groovy.radio.song_anonymous", title)
                : Component.translatable("message.groovy.radio.song", title, song.author());
    }

    private static Component join(List<Component> parts) {
        MutableComponent out = Component.empty();
        // Separators go only between parts, so three parts give two separators.
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                out.append(SEPARATOR);
            }
            out.append(parts.get(i));
        }
        return out;
    }
}
