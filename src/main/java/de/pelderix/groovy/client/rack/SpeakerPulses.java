package de.pelderix.groovy.client.rack;

import de.pelderix.groovy.client.audio.BroadcastAudio;
import de.pelderix.groovy.client.audio.BroadcastKey;
import de.pelderix.groovy.client.audio.BroadcastSource;
import de.pelderix.groovy.config.CommonConfig;
import de.pelderix.groovy.logic.song.SongId;
import de.pelderix.groovy.logic.song.Timeline;
import de.pelderix.groovy.logic.speaker.ConePulse;
import de.pelderix.groovy.logic.synth.StaticMix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The monitor speaker's cone: each speaker follows the nearest sounding broadcast, its push
 * decided by {@link ConePulse} from that broadcast's level and signal.
 */
public final class SpeakerPulses {
    private SpeakerPulses() {}

    /** Picks not asked for in this many ticks are dropped. */
    private static final int FORGET_TICKS = 100;

    private record Source(Vec3 position, IntSupplier level, float signal) {}
    /**
     * askedAt is the tick a pick was made; generation ties it to one gathering of sources.
     */
    private record Pick(int generation, int source, long askedAt) {}

    private static List<Source> sources = List.of();
    /**
     * Bumped on every gather, so any pick from an earlier one is recomputed.
     */
    private static int generation;
    private static long ticks;
    private static final Map<BlockPos, Pick> PICKS = new HashMap<>();

    static void tick() {
        ticks++;
        // Gathers every STEP ticks: 10 ticks, half a second at 20 ticks per second.
        if (ticks % STEP != 0) return;
        Minecraft mc = Minecraft.getInstance();

        // Positioned broadcasts sound where they are; the preview and your own live notes sound
        // at the camera; anything else is skipped.
        List<Source> now = new ArrayList<>();
        if (mc.level != null && mc.player != null) {
            Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
            for (BroadcastAudio.Sounding s : BroadcastAudio.get().sounding()) {
                Vec3 at;
                if (s.source() instanceof BroadcastSource.At point) {
                    at = point.position();
                } else if (BroadcastKey.PREVIEW.equals(s.key())
                        || BroadcastKey.LIVE_SELF.equals(s.key())) {
                    at = eye;
                } else {
                    continue;
                }
                // The level is a supplier read at push time, so the cone follows loudness between
                // gathers.
                now.add(new Source(at, level(s), s.signal()));
            }
        }
        sources = List.copyOf(now);
        generation++;
        // A pick is renewed each generation only while its speaker still asks; one not asked for
        // in 100 ticks is dropped.
        PICKS.values().removeIf(p -> ticks - p.askedAt() > FORGET_TICKS);
    }

    /** Sources are gathered every this many client ticks. */
    private static final int STEP = 10;

    /** How far the cone at this position is pushed out, or 0 when nothing drives it. */
    public static double push(BlockPos pos) {
        // Off by config: no push and no pick made.
        if (!CommonConfig.MONITOR_SPEAKER.get()) return 0;
        Pick pick = PICKS.get(pos);
        // Pick the nearest source once per generation of sources.
        if (pick == null || pick.generation() != generation) {
            Vec3 center = Vec3.atCenterOf(pos);
            double[] distances = new double[sources.size()];
            for (int i = 0; i < distances.length; i++) {
                // Squared distance is enough to find the nearest.
                distances[i] = sources.get(i).position()
                        .distanceToSqr(center);
            }
            pick = new Pick(generation, ConePulse.nearest(distances), ticks);
            // Stored immutable, since the renderer's position is used as a map key.
            PICKS.put(pos.immutable(), pick);
        }
        // An index outside the current sources, as when none are sounding, gives no push.
        if (pick.source() < 0 || pick.source() >= sources.size()) return 0;
        Source s = sources.get(pick.source());
        int level = s.level().getAsInt();
        // Negative means there is no playback position.
        if (level < 0) return 0;
        return ConePulse.push(level, StaticMix.musicGain(s.signal()));
    }

    /**
     * One source's level: live broadcasts report it directly, others read it off the song's
     * timeline; -1 when there is no playback position.
     */
    private static IntSupplier level(BroadcastAudio.Sounding s) {
        if (s.isLive()) return s.level();
        // One timeline per song, built once and reused from the cache.
        Timeline timeline = TIMELINES.computeIfAbsent(s.id(), id -> new Timeline(s.song()));
        DoubleSupplier seconds = s.seconds();
        return () -> {
            double t = seconds.getAsDouble();
            // NaN seconds mean no playback position: -1.
            return Double.isNaN(t) ? -1 : timeline.loudnessAt(t);
        };
    }

    /** The timelines, by song; the least recently used are dropped beyond eight. */
    private static final Map<SongId, Timeline> TIMELINES = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<SongId, Timeline> eldest) {
            // With access order set in the constructor, the least recently read timeline goes when
            // a ninth is added.
            return size() > 8;
        }
    };

    public static void clear() {
        // Picks refer to indices into sources, so both are cleared together.
        sources = List.of();
        PICKS.clear();
        TIMELINES.clear();
    }
}
