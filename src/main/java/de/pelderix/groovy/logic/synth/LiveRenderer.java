package de.pelderix.groovy.logic.synth;

import de.pelderix.groovy.logic.song.DrumSlot;
import de.pelderix.groovy.logic.song.SongLimits;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * A real-time voice engine: pitched notes and drum lanes go through one event
 * queue, one voice renderer and one mix.
 *
 * <p>{@link #noteOn}/{@link #noteOff} enqueue sample-exact events; {@link #render}
 * pulls one block. Voices are pooled. Drum hits cut sounding voices of the same
 * choke group on the same track, and the oldest voice is stolen once the cap of
 * 32 uncut voices is reached, so a new hit is never dropped.
 */
public final class LiveRenderer {

    private final int sampleRate;
    private final InstrumentLookup lookup;
    private final int cutFadeSamples;
    private final long maxHoldFrames;

    /**
     * Events come out by frame, and same-frame events come out in enqueue order (see
     * Event.compareTo). So a note-off and a re-press at one frame apply as queued.
     */
    private final PriorityQueue<Event> pending = new PriorityQueue<>();
    private final List<Voice> active = new ArrayList<>();
    /** Key -> the voice a note-off should release (pitched notes; drum lanes have none). */
    private final Map<Long, Voice> held = new HashMap<>();
    /**
     * This is the reverse of held. When a voice finishes, its key can be dropped from held only if
     * that key still points at this voice.
     */
    private final Map<Voice, Long> keyOf = new HashMap<>();
    private final ArrayDeque<Voice> pool = new ArrayDeque<>();

    private float[] mix = new float[0];
    private long position;
    private long sequence;

    public LiveRenderer(InstrumentLookup lookup, int sampleRate) {
        if (sampleRate < 8000 || sampleRate > 192_000)
            throw new IllegalArgumentException("sample rate " + sampleRate);
        this.sampleRate = sampleRate;
        this.lookup = lookup;
        // This is a 3 ms fade for cut voices, never below one sample: 48000 Hz gives 144 samples.
        this.cutFadeSamples = Math.max(1, (int) Math.round(SongRenderer.CUT_FADE_SECONDS * sampleRate));
        // This caps a pitched note that never gets a note-off: 10 s is 480000 frames at 48000 Hz.
        this.maxHoldFrames = Math.round(10.0 * sampleRate);
    }

    /** The engine frame clock: frames rendered since start. */
    public long position() {
        return position;
    }

    public int sampleRate() {
        return sampleRate;
    }

    /** True once nothing is queued and no voice is sounding. */
    public boolean idle() {
        return pending.isEmpty() && active.isEmpty();
    }

    int activeVoiceCount() {
        return active.size();
    }

    /** Enqueues a note-on at an engine {@code frame}; pitch is MIDI (or a kit slot). */
    public void noteOn(long key, String instrument, int pitch, int velocity, long frame) {
        pending.add(new Event(frame, sequence++, key, instrument, pitch, velocity, true));
    }

    /** Enqueues a note-off at an engine {@code frame}. */
    public void noteOff(long key, long frame) {
        pending.add(new Event(frame, sequence++, key, null, 0, 0, false));
    }

    /** Releases every held (pitched) note at the current position. */
    public void releaseAll() {
        // Drum voices are never in held, so they keep sounding to their own end.
        for (Voice v : held.values())
            v.releaseAt(position);
        held.clear();
    }

    /**
     * Renders {@code frames} into {@code out} starting at {@code offset}, applying
     * every event that falls inside the block. Finished voices return to the pool
     * as the block passes their end.
     */
    public void render(float[] out, int offset, int frames) {
        if (frames <= 0)
            return;
        // The scratch buffer only grows and is reused across blocks. The minimum of 256 avoids
        // reallocating for a run of tiny blocks.
        if (mix.length < frames)
            mix = new float[Math.max(frames, 256)];
        // Only the first frames samples are used, so only those are cleared.
        Arrays.fill(mix, 0, frames, 0f);
        long blockStart = position;
        long blockEnd = position + frames;

        // Events at blockEnd or later stay queued for a later block. Events already in the past
        // are applied at blockStart.
        while (!pending.isEmpty() && pending.peek().frame < blockEnd)
            apply(pending.poll(), blockStart);

        for (int i = 0, n = active.size(); i < n; i++)
            active.get(i).render(mix, blockStart, frames);

        // Iterating backwards keeps the remaining indices valid while removing.
        for (int i = active.size() - 1; i >= 0; i--) {
            Voice v = active.get(i);
            if (v.end() <= blockEnd) {
                active.remove(i);
                Long key = keyOf.remove(v);
                // A re-press may already have mapped this key to a newer voice. That entry must
                // stay.
                if (key != null && held.get(key) == v)
                    held.remove(key);
                pool.push(v);
            }
        }

        for (int i = 0; i < frames; i++)
            out[offset + i] = SoftLimiter.apply(mix[i] * SongRenderer.MASTER_GAIN);
        position = blockEnd;
    }

    private void apply(Event e, long blockStart) {
        // An event whose frame already passed sounds now.
        long at = Math.max(e.frame, blockStart);
        // Any event for a key, on or off, first releases the voice that key still holds.
        Voice previous = held.remove(e.key);
        if (previous != null)
            previous.releaseAt(at);   // re-press of a held key: end it, a fresh voice follows
        if (!e.on)
            return;

        InstrumentSpec spec;
        double midi;
        int chokeGroup = 0;
        long gateOff;   // when the new voice's gate closes
        if ("groovy:kit".equals(e.instrument)) {
            // The kit has exactly 12 lanes, so pitches 0 to 11 are the only valid ones.
            if (e.pitch < 0 || e.pitch >= SongLimits.DRUM_SLOTS)
                return;   // no such lane, no voice
            KitSpec.DrumVoice drum = Presets.kit(lookup, e.instrument).voice(DrumSlot.of(e.pitch));
            spec = drum.sound();
            midi = drum.pitch();
            chokeGroup = drum.chokeGroup();
            // A drum gate lasts attack plus decay, at least one frame. For example, 0.001 + 0.45 s
            // at 48000 Hz gives 21648 frames.
            gateOff = at + Math.max(1, Math.round((spec.attack() + spec.decay()) * sampleRate));
        } else {
            spec = Presets.instrument(lookup, e.instrument);
            midi = e.pitch;
            gateOff = at + maxHoldFrames;   // held until note-off, self-terminating cap
        }

        double gain = GainCurves.velocity(e.velocity)
                * GainCurves.volume(80) * spec.gain();
        if (gain == 0)
            return;   // silent spec: no voice to steal

        // The release is rounded up, and one extra frame is added, so end is always after the
        // gate.
        long end = gateOff + (long) Math.ceil(spec.release() * sampleRate) + 1;
        // The track identity sits in the key's bits from 16 up.
        int track = (int) (e.key >>> 16);
        PlannedVoice plan = new PlannedVoice(
                0, track, spec, midi, gain, chokeGroup, e.pitch, at, gateOff, end);

        // Cut sounding voices of the same choke group on the same track, then
        // enforce the cap by stealing the oldest uncut voice.
        int uncut = 0;
        Voice oldest = null;
        for (Voice v : active) {
            // Cuts happen before counting, so voices choked by this hit no longer count toward the
            // cap.
            if (chokeGroup != 0 && v.plan.chokeGroup == chokeGroup && v.plan.track == track)
                v.cutAt(at);
            if (!v.isCut()) {
                uncut++;
                if (oldest == null || v.start() < oldest.start())
                    oldest = v;
            }
        }
        // With 32 uncut voices already sounding, one is stolen. Adding the new voice then keeps
        // the count at 32.
        if (uncut >= SongRenderer.MAX_VOICES && oldest != null)
            oldest.cutAt(at);   // steal the oldest, never drop the new hit

        Voice v = pool.isEmpty() ? new Voice() : pool.pop();
        v.start(plan, sampleRate, cutFadeSamples);
        active.add(v);
        keyOf.put(v, e.key);
        // Only pitched voices without a choke group wait for a note-off. Drum hits end on their
        // gate and release.
        if (chokeGroup == 0 && !"groovy:kit".equals(e.instrument))
            held.put(e.key, v);
    }

    /** A queued note-on or note-off, ordered by frame then enqueue order. */
    private record Event(long frame, long seq, long key, String instrument,
                         int pitch, int velocity, boolean on) implements Comparable<Event> {

        @Override
        public int compareTo(Event o) {
            int c = Long.compare(frame, o.frame);
            return c != 0 ? c : Long.compare(seq, o.seq);
        }
    }
}
