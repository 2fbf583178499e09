package de.pelderix.groovy.client.audio;

import com.mojang.logging.LogUtils;

import de.pelderix.groovy.config.ClientConfig;
import de.pelderix.groovy.logic.live.LiveLoudness;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongId;
import de.pelderix.groovy.logic.song.Timeline;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * Groovy's client-side {@link BroadcastAudio}.
 *
 * <p>A {@code play} with the same {@link SongId} and start tick is a refresh, so
 * the existing stream follows the new source in place; a switch between
 * positioned and listener-bound sources restarts the stream, and anything else
 * replaces the entry.</p>
 *
 * <p>A drift watcher compares each synth stream's clock with the expected song
 * position and halts the stream on a gap; the per-tick retry then rebuilds it at
 * the right position.</p>
 */
public final class GroovyAudio implements BroadcastAudio {

    /**
     * Logs drift restarts and stream preparation failures.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Retry period in client ticks (1 s) for failed stream starts. */
    static final int RETRY_TICKS = 20;

    /**
     * Two daemon threads run stream preparation off the client thread. Daemon status means they
     * never keep the JVM alive, and their slightly lower priority leaves the game threads ahead.
     */
    private static final ExecutorService PREPARE =
            Executors.newFixedThreadPool(2, new ThreadFactory() {
                private final AtomicInteger n = new AtomicInteger();

                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "Groovy audio prepare " + n.incrementAndGet());
                    t.setDaemon(true);
                    t.setPriority(Thread.NORM_PRIORITY - 1);
                    return t;
                }
            });

    /**
     * Song entries, one per key. These three maps are touched only from the listener callbacks and
     * tick().
     */
    private final Map<BroadcastKey, Entry> entries = new LinkedHashMap<>();
    private final Map<BroadcastKey, LiveEntry> live = new LinkedHashMap<>();
    private final Map<BroadcastKey, StaticEntry> statics = new LinkedHashMap<>();
    /**
     * Counts client ticks, including ticks while disabled. Every retryAt and lastNoteTick is
     * measured against it.
     */
    private long ticks;

    /** Installs this audio and wires the per-tick driver and the client command. */
    public static void init(IEventBus modBus) {
        // The install is queued with enqueueWork so that it runs on the main thread after setup.
        modBus.addListener(FMLClientSetupEvent.class,
                e -> e.enqueueWork(() -> BroadcastAudio.install(new GroovyAudio())));
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> {
            // Only ticks the installed instance, so any other BroadcastAudio that is installed is
            // never driven from here.
            if (BroadcastAudio.get() instanceof GroovyAudio audio) {
                audio.tick();
            }
        });
        NeoForge.EVENT_BUS.addListener(RegisterClientCommandsEvent.class, AudioCommand::register);
    }

    @Override
    public void play(BroadcastKey key, SongId id, Song song, long startTick,
                     BroadcastSource source, float signal) {
        if (!enabled()) {
            return;
        }
        // A broadcast playing again leaves the hiss behind.
        StaticEntry hissing = statics.remove(key);
        if (hissing != null) {
            hissing.release();
        }
        Entry e = entries.get(key);
        // A preview never counts as a refresh. A finished entry with the same id and start tick
        // also lands here, so it stays finished instead of replaying.
        if (e != null && !e.preview && e.id.equals(id) && e.startTick == startTick) {
            // A refresh: follow the new source, keep the stream. A switch between
            // positioned and listener-bound sources restarts the stream.
            boolean kindChanged = (e.source instanceof BroadcastSource.At)
                    != (source instanceof BroadcastSource.At);
            e.source = source;
            e.signal = signal;
            if (e.playback != null) {
                e.playback.stream.setSignal(signal);
                if (kindChanged) {
                    // halt() sets retryAt to 0, so the next tick that selects this key restarts
                    // the stream with the new source kind.
                    halt(e);
                }
            }
            return;
        }
        if (e != null) {
            release(e);
        }
        // A new entry has retryAt 0 and no playback, so it starts on the first tick it is
        // selected.
        entries.put(key, new Entry(key, id, song, startTick, false, source, signal, null));
    }

    @Override
    public void stop(BroadcastKey key) {
        Entry e = entries.remove(key);
        if (e != null) {
            release(e);
        }
        LiveEntry l = live.remove(key);
        if (l != null) {
            l.release();
        }
        StaticEntry s = statics.remove(key);
        if (s != null) {
            s.release();
        }
    }

    @Override
    public void stopAll() {
        entries.values().forEach(GroovyAudio::release);
        entries.clear();
        live.values().forEach(LiveEntry::release);
        live.clear();
        statics.values().forEach(StaticEntry::release);
        statics.clear();
    }

    @Override
    public void hiss(BroadcastKey key, BroadcastSource source) {
        if (!enabled()) {
            return;
        }
        // A hissing key plays no song: any song on it ends first.
        Entry e = entries.remove(key);
        if (e != null) {
            release(e);
        }
        // An existing hiss keeps its stream; only its source is updated.
        statics.computeIfAbsent(key, StaticEntry::new).source = source;
    }

    private void updateStatic(StaticEntry s, Minecraft mc, double volume) {
        if (s.stream != null) {
            s.stream.setVolume(volume);
            if (!mc.getSoundManager().isActive(s.instance)) {
                // The engine stopped the instance on its own.
                s.release();
                // Waits RETRY_TICKS (1 s) before starting a new hiss.
                s.retryAt = ticks + RETRY_TICKS;
            }
            return;
        }
        if (ticks < s.retryAt) {
            return;
        }
        // Muted, no level or paused: the start is deferred a full retry period instead of being
        // tried every tick.
        if (!audible(mc) || mc.level == null || mc.isPaused()) {
            s.retryAt = ticks + RETRY_TICKS;
            return;
        }
        StaticAudioStream stream = new StaticAudioStream(volume, s.key.hashCode());
        BroadcastSoundInstance instance = new BroadcastSoundInstance(s.source, () -> s.source,
                () -> java.util.concurrent.CompletableFuture.completedFuture(stream));
        mc.getSoundManager().play(instance);
        if (!mc.getSoundManager().isActive(instance)) {
            // The engine didn't take it; try again shortly.
            stream.close();
            s.retryAt = ticks + RETRY_TICKS;
            return;
        }
        s.stream = stream;
        s.instance = instance;
    }

    private static double staticVolume() {
        // Falls back to 0.25 until the client config has loaded.
        return ClientConfig.SPEC.isLoaded() ? ClientConfig.STATIC_VOLUME.get() : 0.25D;
    }

    /** A key that only hisses: leftover broadcast signal as quiet static. */
    private static final class StaticEntry {
        final BroadcastKey key;
        /**
         * Volatile because the sound instance reads it through the supplier it was given.
         */
        volatile BroadcastSource source = BroadcastSource.LISTENER;
        long retryAt;
        StaticAudioStream stream;
        BroadcastSoundInstance instance;

        StaticEntry(BroadcastKey key) {
            this.key = key;
        }

        void release() {
            if (instance != null) {
                instance.finish();
                Minecraft.getInstance().getSoundManager().stop(instance);
            }
            if (stream != null) {
                stream.close();
            }
            instance = null;
            stream = null;
        }
    }

    @Override
    public void preview(Song song, double fromSeconds) {
        // Replaces any current preview.
        stop(BroadcastKey.PREVIEW);
        if (!enabled() || song == null) {
            return;
        }
        // A negative start is clamped to the beginning of the song.
        double from = Math.max(0.0D, fromSeconds);
        entries.put(BroadcastKey.PREVIEW, new Entry(BroadcastKey.PREVIEW, SongId.of(song), song,
                0L, true, BroadcastSource.LISTENER, 1.0F, from));
    }

    @Override
    public double previewSeconds() {
        Entry e = entries.get(BroadcastKey.PREVIEW);
        // Returns -1 when there is no preview or it has finished.
        return e != null && e.preview && !e.finished ? e.previewSecondsNow() : -1.0D;
    }

    @Override
    public List<BroadcastAudio.Sounding> sounding() {
        List<BroadcastAudio.Sounding> out = new ArrayList<>();
        for (Entry e : entries.values()) {
            // Only started streams report; the position turns NaN once this
            // playback is replaced or closed.
            Playback pb = e.playback;
            if (!e.finished && pb != null && pb.stream.clock().started()) {
                out.add(new BroadcastAudio.Sounding(e.key, e.source, e.id, e.song, e.signal,
                        () -> e.playback == pb && !pb.stream.closed()
                                ? pb.stream.clock().positionAt(System.nanoTime()) : Double.NaN));
            }
        }
        for (LiveEntry l : live.values()) {
            LiveAudioStream stream = l.stream;
            if (stream == null) {
                continue; // not started yet
            }
            out.add(BroadcastAudio.Sounding.live(l.key, l.source, l.signal,
                    () -> l.stream == stream
                            ? l.loudness.levelAt(LiveEntry.seconds(System.nanoTime())) : -1));
        }
        return out;
    }

    void tick() {
        ticks++;
        if (!enabled()) {
            // Stops everything once; the maps are empty afterwards, so later disabled ticks do
            // nothing.
            if (!entries.isEmpty() || !live.isEmpty() || !statics.isEmpty()) {
                stopAll();
            }
            return;
        }
        if (entries.isEmpty() && live.isEmpty() && statics.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Vec3 listener = mc.player != null
                ? mc.gameRenderer.getMainCamera().getPosition() : Vec3.ZERO;

        List<RadioSelection.Candidate<BroadcastKey>> candidates = new ArrayList<>();
        // The selection order comes from the nearest-first sort, not from the map.
        Iterator<Entry> it = entries.values().iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            if (e.finished && e.preview) {
                it.remove(); // a finished preview is dropped
                continue;
            }
            // Finished song entries stay in the map so that a refresh with the same song does not
            // restart them. They simply take no radio.
            if (e.finished) {
                continue; // nothing left to sound
            }
            double d = e.source instanceof BroadcastSource.At at
                    ? at.position().distanceToSqr(listener) : 0.0D;
            candidates.add(new RadioSelection.Candidate<>(e.key, e.key.value(), d, e.preview));
        }
        Iterator<LiveEntry> lit = live.values().iterator();
        while (lit.hasNext()) {
            LiveEntry l = lit.next();
            // Release needs both at least 30 s without a note and nothing ringing or pending.
            // Example: the last note came at tick 100, so release is possible from tick 701.
            if (ticks - l.lastNoteTick > LIVE_IDLE_TICKS && l.quiet()) {
                l.release();
                lit.remove();
                continue;
            }
            double d = l.source instanceof BroadcastSource.At at
                    ? at.position().distanceToSqr(listener) : 0.0D;
            // Your own instrument is always voiced, like a preview.
            candidates.add(new RadioSelection.Candidate<>(l.key, l.key.value(), d, l.self()));
        }
        // Previews and your own instrument are always chosen and still use up slots, so they can
        // crowd out every other broadcast.
        Set<BroadcastKey> chosen = RadioSelection.select(candidates, maxRadios());
        for (Entry e : entries.values()) {
            if (e.finished) {
                continue;
            }
            if (chosen.contains(e.key)) {
                update(e, mc);
            } else {
                // A halted entry keeps its place and restarts at the current song position once it
                // is selected again.
                halt(e); // not selected this tick
            }
        }
        for (LiveEntry l : live.values()) {
            if (chosen.contains(l.key)) {
                updateLive(l, mc);
            } else {
                l.release();
            }
        }
        // Hiss-only keys share whatever radio budget is left, nearest first.
        double volume = staticVolume();
        List<RadioSelection.Candidate<BroadcastKey>> hissing = new ArrayList<>();
        // With static volume at 0 there are no candidates, so every hiss is released below.
        if (volume > 0.0D) {
            for (StaticEntry s : statics.values()) {
                double d = s.source instanceof BroadcastSource.At at
                        ? at.position().distanceToSqr(listener) : 0.0D;
                hissing.add(new RadioSelection.Candidate<>(s.key, s.key.value(), d, false));
            }
        }
        // A negative remaining budget is clamped to 0 inside select().
        Set<BroadcastKey> hiss = RadioSelection.select(hissing, maxRadios() - chosen.size());
        for (StaticEntry s : statics.values()) {
            if (hiss.contains(s.key)) {
                updateStatic(s, mc, volume);
            } else {
                s.release();
            }
        }
    }

    @Override
    public void liveNote(BroadcastKey key, BroadcastSource source, float signal, LiveNote note) {
        if (!enabled()) {
            return;
        }
        // Loudness is tracked even before a stream exists, so sounding() has a level as soon as
        // the stream starts.
        LiveEntry l = live.computeIfAbsent(key, LiveEntry::new);
        l.source = source;
        l.signal = signal;
        l.lastNoteTick = ticks;
        // Feed the loudness tracker with the note's own timestamp.
        if (note.on()) {
            l.loudness.noteOn(note.voice(), LiveEntry.seconds(note.atNanos()), note.velocity());
        } else {
            l.loudness.noteOff(note.voice(), LiveEntry.seconds(note.atNanos()));
        }
        if (l.stream != null) {
            l.stream.setSignal(signal);
            l.stream.submit(note);
            return;
        }
        // Stream not up yet: hold notes briefly so the start doesn't lose them.
        long stale = System.nanoTime() - 1_000_000_000L;
        l.pending.removeIf(n -> n.atNanos() < stale);
        if (l.pending.size() < LIVE_PENDING_MAX) {
            l.pending.add(note);
        }
    }

    private void updateLive(LiveEntry l, Minecraft mc) {
        if (l.stream != null) {
            l.stream.setSignal(l.signal);
            if (!mc.getSoundManager().isActive(l.instance)) {
                l.release();
                l.retryAt = ticks + RETRY_TICKS;
            }
            return;
        }
        if (ticks < l.retryAt) {
            return;
        }
        if (!audible(mc) || mc.level == null || mc.isPaused()) {
            l.retryAt = ticks + RETRY_TICKS;
            return;
        }
        // Your own instrument renders in smaller chunks for lower latency.
        int chunk = l.self() ? LiveAudioStream.SELF_CHUNK_FRAMES : LiveAudioStream.RADIO_CHUNK_FRAMES;
        LiveAudioStream stream = new LiveAudioStream(chunk,
                ClientInstruments.table(), l.signal, l.key.hashCode());
        BroadcastSoundInstance instance = new BroadcastSoundInstance(l.source, () -> l.source,
                () -> java.util.concurrent.CompletableFuture.completedFuture(stream));
        mc.getSoundManager().play(instance);
        if (!mc.getSoundManager().isActive(instance)) {
            stream.close();
            l.retryAt = ticks + RETRY_TICKS;
            return;
        }
        l.stream = stream;
        l.instance = instance;
        // Held notes are flushed only once the engine has accepted the instance, in arrival order.
        // Their own timestamps place them in the stream.
        l.pending.forEach(stream::submit);
        l.pending.clear();
    }

    /**
     * Live-input playback: an instrument that hasn't sounded for this many ticks
     * (30 s) and has nothing left ringing is released.
     */
    static final int LIVE_IDLE_TICKS = 600;

    private static final int LIVE_PENDING_MAX = 128;

    /** One instrument's live playback. */
    private static final class LiveEntry {
        final BroadcastKey key;
        volatile BroadcastSource source = BroadcastSource.LISTENER;
        float signal = 1.0f;
        long lastNoteTick;
        long retryAt;
        LiveAudioStream stream;
        BroadcastSoundInstance instance;
        final List<LiveNote> pending = new ArrayList<>();
        final LiveLoudness loudness = new LiveLoudness();

        LiveEntry(BroadcastKey key) {
            this.key = key;
        }

        /** Your own instrument: renders at the low-latency chunk. */
        boolean self() {
            return BroadcastKey.LIVE_SELF.equals(key);
        }

        static double seconds(long nanos) {
            // Example: 1_500_000_000 ns gives 1.5 s.
            return nanos / 1_000_000_000.0D;
        }

        /** Nothing pending and no ring left: nothing is lost by releasing. */
        boolean quiet() {
            return pending.isEmpty() && (stream == null || stream.idle());
        }

        void release() {
            if (instance != null) {
                instance.finish();
                Minecraft.getInstance().getSoundManager().stop(instance);
            }
            if (stream != null) {
                stream.close();
            }
            instance = null;
            stream = null;
        }
    }

    private void update(Entry e, Minecraft mc) {
        Playback pb = e.playback;
        SoundManager sounds = mc.getSoundManager();
        if (pb != null) {
            pb.stream.setSignal(e.signal);
            // Remember where the preview is, so a restart resumes there.
            if (e.preview) {
                // Sampled every tick, so a halt or failure resumes the preview near where it was.
                e.lastPreviewSeconds = e.previewSecondsNow();
            }
            if (pb.failed || !sounds.isActive(pb.instance)) {
                // Preparation failed or the engine stopped the instance on its own:
                // release and retry rather than waiting forever.
                release(pb);
                e.playback = null;
                // A stream that reached its end is not retried; the entry is marked finished.
                if (pb.stream.ended()) {
                    e.finished = true;
                } else {
                    e.retryAt = ticks + RETRY_TICKS;
                }
                return;
            }
            // The drift check is skipped for previews, which run on their own clock, and for ended
            // streams. It is also skipped without a level, since expectedSeconds() needs one.
            if (!e.preview && !pb.stream.ended() && mc.level != null) {
                double expected = expectedSeconds(e, mc);
                double actual = pb.stream.clock().positionAt(System.nanoTime());
                if (pb.drift.tick(expected, actual, mc.isPaused())) {
                    LOGGER.debug("Groovy: {} drifted to {} s from {} s; restarting",
                            e.key.value(), actual, expected);
                    halt(e);
                }
            }
        }
        if (e.playback == null && ticks >= e.retryAt) {
            start(e, mc);
        }
    }

    private void start(Entry e, Minecraft mc) {
        if (!audible(mc)) {
            e.retryAt = ticks + RETRY_TICKS; // muted: check again shortly
            return;
        }
        SynthAudioStream.Anchor anchor;
        if (e.preview) {
            // A preview resumes from its last known position, not from game time.
            anchor = SynthAudioStream.Anchor.frozen(e.lastPreviewSeconds);
        } else {
            if (mc.level == null || mc.isPaused()) {
                // No retryAt is set here, so the start is tried again on the very next tick.
                return;
            }
            // The stream is anchored to the song position expected at this nanoTime, so it starts
            // in step with the level's clock.
            anchor = new SynthAudioStream.Anchor(expectedSeconds(e, mc), System.nanoTime(), true);
        }
        SynthAudioStream stream =
                new SynthAudioStream(e.song, ClientInstruments.table(), anchor, e.signal, seed(e));
        Playback pb = new Playback(stream);
        pb.instance = new BroadcastSoundInstance(e.source, () -> e.source, pb::open);
        mc.getSoundManager().play(pb.instance);
        if (!mc.getSoundManager().isActive(pb.instance)) {
            // The engine didn't take it; try again shortly.
            stream.close();
            e.retryAt = ticks + RETRY_TICKS;
            return;
        }
        e.playback = pb;
    }

    private static void halt(Entry e) {
        if (e.playback == null) {
            return;
        }
        if (e.preview) {
            e.lastPreviewSeconds = e.previewSecondsNow();
        }
        release(e.playback);
        e.playback = null;
        e.retryAt = 0L; // restart as soon as it is selected again
    }

    private static void release(Entry e) {
        if (e.playback != null) {
            release(e.playback);
        }
        e.playback = null;
    }

    private static void release(Playback pb) {
        pb.instance.finish();
        Minecraft.getInstance().getSoundManager().stop(pb.instance);
        pb.stream.close();
    }

    /** Where the song should currently be, per the level's game time. */
    private static double expectedSeconds(Entry e, Minecraft mc) {
        return Timeline.songSeconds(mc.level.getGameTime(), e.startTick,
                mc.getTimer().getGameTimeDeltaPartialTick(true));
    }

    /** Per-broadcast seed for the stream. */
    private static int seed(Entry e) {
        // Int arithmetic wraps on overflow. Example: key hash 7 and startTick 100 give 7 × 31 +
        // 100 = 317.
        return e.key.hashCode() * 31 + Long.hashCode(e.startTick);
    }

    /** False when the record or master volume is off. */
    private static boolean audible(Minecraft mc) {
        // Both the records volume and the master volume must be above zero.
        return mc.options.getSoundSourceVolume(SoundSource.RECORDS) > 0.0F
                && mc.options.getSoundSourceVolume(SoundSource.MASTER) > 0.0F;
    }

    static boolean enabled() {
        // Broadcasts count as enabled until the config has loaded.
        return !ClientConfig.SPEC.isLoaded() || ClientConfig.BROADCASTS_ENABLED.get();
    }

    private static int maxRadios() {
        // Four radios until the config has loaded.
        return ClientConfig.SPEC.isLoaded() ? ClientConfig.MAX_RADIOS.get() : 4;
    }

    /** One known broadcast and, when audible, its playing stream. */
    private static final class Entry {
        final BroadcastKey key;
        final SongId id;
        final Song song;
        final long startTick;
        final boolean preview;
        volatile BroadcastSource source;
        float signal;
        Playback playback;
        long retryAt;
        /** Set once the song played to the end. */
        boolean finished;
        double lastPreviewSeconds;

        Entry(BroadcastKey key, SongId id, Song song, long startTick,
              boolean preview, BroadcastSource source, float signal, Double previewFrom) {
            this.key = key;
            this.id = id;
            this.song = song;
            this.startTick = startTick;
            this.preview = preview;
            this.source = source;
            this.signal = signal;
            // A null previewFrom (every non-preview entry) starts at 0.
            this.lastPreviewSeconds = previewFrom == null ? 0.0D : previewFrom;
        }

        double previewSecondsNow() {
            if (playback != null && playback.stream.clock().started()) {
                // Never reports a position before the stream's start point.
                return Math.max(playback.stream.startSeconds(),
                        playback.stream.clock().positionAt(System.nanoTime()));
            }
            return lastPreviewSeconds;
        }
    }

    /** A playing stream and the drift watcher sampling its clock. */
    private static final class Playback {
        final SynthAudioStream stream;
        final DriftCheck drift = new DriftCheck();
        BroadcastSoundInstance instance;
        /** Set when preparing the stream failed. */
        volatile boolean failed;

        Playback(SynthAudioStream stream) {
            this.stream = stream;
        }

        /**
         * Hands the engine a future for the stream, prepared on this class's own
         * pool; a failure marks this playback failed.
         */
        CompletableFuture<AudioStream> open() {
            // Rethrowing inside handle() keeps the returned future failed after logging. The
            // failed flag makes the next update() release the playback and retry.
            return CompletableFuture.supplyAsync(stream::prepare, PREPARE)
                    .handle((s, error) -> {
                        if (error != null) {
                            failed = true;
                            LOGGER.error("Groovy: a broadcast stream failed to start", error);
                            throw new java.util.concurrent.CompletionException(error);
                        }
                        return s;
                    });
        }
    }
}
