package de.pelderix.groovy.logic.synth;

import de.pelderix.groovy.logic.song.DrumSlot;
import de.pelderix.groovy.logic.song.Song;
import de.pelderix.groovy.logic.song.SongLimits;
import de.pelderix.groovy.logic.song.Timeline;
import de.pelderix.groovy.logic.song.Track;
import de.pelderix.groovy.logic.song.TrackKind;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Renders a {@link Song} to audio: every note becomes a planned voice (start /
 * gate-off / end frames, pitches), and {@link #render} sums the voices active
 * in each block.
 *
 * <ul>
 *   <li>Drum hits cut the sounding voices of their own choke group on the same
 *       track with a {@value #CUT_FADE_SECONDS}-second fade.</li>
 *   <li>When {@value #MAX_VOICES} uncut voices are already sounding, the
 *       earliest of them is cut with the same fade.</li>
 *   <li>Voices running past the tail limit are faded out there.</li>
 * </ul>
 *
 * <p>{@link #seekFrame} rebuilds the active set by replaying each voice that
 * is still sounding from its start, so a seeked render continues like a
 * from-zero render, apart from the short fade-in applied after a seek.
 *
 * <p>Voices are pooled and reused between notes.
 */
public final class SongRenderer {

  /** Default sample rate. */
  public static final int DEFAULT_SAMPLE_RATE = 48000;
  /** Polyphony budget; beyond it the earliest uncut sounding voice is cut. */
  public static final int MAX_VOICES = 32;
  /** Maximum seconds of sound after the song end. */
  public static final double TAIL_SECONDS = 2.0;
  /** Seek declick fade-in length. */
  public static final double SEEK_FADE_SECONDS = 0.005;
  /** Cut fade-out length (choke / voice-steal). */
  public static final double CUT_FADE_SECONDS = 0.003;
  /** Master gain applied ahead of the soft limiter. */
  public static final double MASTER_GAIN = 0.8;

  /** Block size used when fast-forwarding replayed voices during a seek. */
  private static final int PREROLL_BLOCK = 1024;

  private final int sampleRate;
  private final Timeline timeline;
  /** All voices in time order; immutable after construction. */
  private final PlannedVoice[] plan;
  private final long songEndFrame;
  private final long totalFrames;
  private final int cutFadeSamples;
  private final int seekFadeSamples;

  // ---- render state (restartable via seekFrame) ----

  private final List<Voice> active = new ArrayList<>();
  private final ArrayDeque<Voice> pool = new ArrayDeque<>();
  private float[] mix = new float[0];
  private long position;
  /** Index of the first plan entry that has not started yet. */
  private int nextPlan;
  private long fadeInStart;
  private long fadeInEnd;

  public SongRenderer(Song song) {
    this(song, InstrumentLookup.BUILT_IN, DEFAULT_SAMPLE_RATE);
  }

  /**
   * @throws IllegalArgumentException if the sample rate is outside the
   *     supported 8 kHz – 192 kHz range
   */
  public SongRenderer(Song song, InstrumentLookup lookup, int sampleRate) {
    if (sampleRate < 8000 || sampleRate > 192000) {
      throw new IllegalArgumentException("sample rate " + sampleRate);
    }
    this.sampleRate = sampleRate;
    this.timeline = new Timeline(song);
    // At 48 kHz these are 144 and 240 frames. The floor of 1 keeps the fade divisions in Voice
    // from dividing by zero.
    this.cutFadeSamples = Math.max(1, (int) Math.round(CUT_FADE_SECONDS * sampleRate));
    this.seekFadeSamples = Math.max(1, (int) Math.round(SEEK_FADE_SECONDS * sampleRate));
    this.songEndFrame = timeline.sampleOfStep(song.totalSteps(), sampleRate);
    // At 48 kHz the tail allows 96000 frames past the song end.
    long tailLimit = songEndFrame + Math.round(TAIL_SECONDS * sampleRate);
    this.plan = plan(song, lookup, tailLimit);
    // The render length covers the song and whichever planned voice ends last.
    long last = songEndFrame;
    for (PlannedVoice p : plan) {
      last = Math.max(last, p.end);
    }
    this.totalFrames = last;
  }

  // ---- planning ----

  private PlannedVoice[] plan(Song song, InstrumentLookup lookup, long tailLimit) {
    int tracks = song.tracks().size();
    // Indexed by track. Drum tracks fill only kits, and other tracks fill only instruments.
    InstrumentSpec[] instruments = new InstrumentSpec[tracks];
    KitSpec[] kits = new KitSpec[tracks];
    for (int t = 0; t < tracks; t++) {
      Track track = song.tracks().get(t);
      if (track.kind() == TrackKind.DRUM) {
        kits[t] = Presets.kit(lookup, track.instrument());
      } else {
        instruments[t] = Presets.instrument(lookup, track.instrument());
      }
    }

    List<PlannedVoice> list = new ArrayList<>();
    List<PlannedVoice> sounding = new ArrayList<>();
    for (Timeline.Event e : timeline.events()) {
      if (!e.isOn()) {
        continue;
      }
      Track track = song.tracks().get(e.track());
      double trackGain = GainCurves.velocity(e.velocity()) * GainCurves.volume(track.volume());
      if (trackGain == 0.0) {
        // Silent notes are not rendered
        continue;
      }
      long start = timeline.sampleOfStep(e.step(), sampleRate);
      long noteOff = timeline.sampleOfStep(e.step() + e.note().length(), sampleRate);
      for (int pitch : e.pitches()) {
        InstrumentSpec spec;
        double midi;
        int choke = 0;
        long gate;
        if (track.kind() == TrackKind.DRUM) {
          // Drum pitches are slot indices 0 to 11, and any other pitch is dropped.
          if (pitch < 0 || pitch >= SongLimits.DRUM_SLOTS) {
            continue;
          }
          KitSpec.DrumVoice drum = kits[e.track()].voice(DrumSlot.of(pitch));
          spec = drum.sound();
          midi = drum.pitch();
          choke = drum.chokeGroup();
          // A one-shot drum closes its gate after attack + decay, at least
          // one frame after its start
          long spanFrames = Math.max(1, Math.round((spec.attack() + spec.decay()) * sampleRate));
          gate = start + spanFrames;
        } else {
          spec = instruments[e.track()];
          midi = pitch;
          gate = noteOff;
        }
        double gain = trackGain * spec.gain();
        if (gain == 0.0) {
          // Silent instruments are not rendered
          continue;
        }
        // The extra frame keeps end after the gate, so the gate-off frame is still rendered when
        // the release is zero.
        long end = gate + (long) Math.ceil(spec.release() * sampleRate) + 1;
        PlannedVoice v =
            new PlannedVoice(list.size(), e.track(), spec, midi, gain, choke, pitch, start, gate, end);

        // Keeps only voices still sounding at this start. A voice ending exactly at start no
        // longer counts.
        sounding.removeIf(ended -> ended.end <= start);
        // Choke group 0 means the hit chokes nothing.
        if (choke != 0) {
          for (PlannedVoice s : sounding) {
            if (s.track == v.track && s.chokeGroup == choke) {
              s.cut(start, cutFadeSamples);
            }
          }
        }
        // Count the sounding voices that are not cut yet
        int uncut = 0;
        for (PlannedVoice s : sounding) {
          if (!s.isCut()) {
            uncut++;
          }
        }
        // The count leaves out v, which is not in sounding yet, so after one steal the uncut
        // voices, v included, stay within MAX_VOICES. The first uncut entry is the earliest one
        // because sounding is appended in start order.
        if (uncut >= MAX_VOICES) {
          // Steal the earliest uncut sounding voice
          for (PlannedVoice s : sounding) {
            if (!s.isCut()) {
              s.cut(start, cutFadeSamples);
              break;
            }
          }
        }
        // Voices running past the tail limit are faded out there
        if (v.end > tailLimit) {
          // The fade starts one fade length early so silence is reached exactly at the tail limit.
          // At 48 kHz it runs for 144 frames and ends 96000 frames after the song end.
          v.cut(tailLimit - cutFadeSamples, cutFadeSamples);
        }
        list.add(v);
        sounding.add(v);
      }
    }
    return list.toArray(new PlannedVoice[0]);
  }

  // ---- geometry ----

  public int sampleRate() {
    return sampleRate;
  }

  public Timeline timeline() {
    return timeline;
  }

  /** Frame where the song's own steps end (before the release tail). */
  public long songEndFrame() {
    return songEndFrame;
  }

  /** Total render length in frames. */
  public long totalFrames() {
    return totalFrames;
  }

  public long position() {
    return position;
  }

  public double positionSeconds() {
    return position / (double) sampleRate;
  }

  public boolean isFinished() {
    return position >= totalFrames;
  }

  /** Voices currently rendering at the position. */
  int activeVoiceCount() {
    return active.size();
  }

  /** Maximum concurrently planned voices — the polyphony invariant. */
  int maxPlannedVoices() {
    int max = 0;
    // Quadratic in the number of planned voices
    for (PlannedVoice p : plan) {
      int n = 0;
      for (PlannedVoice q : plan) {
        // Counts voices started at or before p's start, still running there, and not cut by then.
        if (q.start <= p.start && q.end > p.start && (!q.isCut() || q.cutAt > p.start)) {
          n++;
        }
      }
      max = Math.max(max, n);
    }
    return max;
  }

  // ---- seeking ----

  /** Moves the render cursor to a position in seconds (negative clamps to 0). */
  public void seek(double seconds) {
    // For example, 1.5 s at 48 kHz seeks to frame 72000. Targets past the end clamp to
    // totalFrames.
    long target = Math.round(Math.max(0.0, seconds) * sampleRate);
    seekFrame(Math.min(target, totalFrames));
  }

  /**
   * Moves the render cursor to an absolute frame. Active voices are rebuilt by
   * replaying each still sounding voice from its start, which leaves them
   * where a from-zero render would have them at that frame.
   */
  public void seekFrame(long frame) {
    // Current voices go back to the pool before the active set is rebuilt.
    for (Voice v : active) {
      pool.push(v);
    }
    active.clear();
    position = Math.max(0, Math.min(frame, totalFrames));
    nextPlan = firstStartingAtOrAfter(position);

    float[] scratch = new float[PREROLL_BLOCK];
    for (int i = 0; i < nextPlan; i++) {
      PlannedVoice p = plan[i];
      // Voices already finished by the target frame are not rebuilt.
      if (p.end <= position) {
        continue;
      }
      Voice v = obtain(p);
      // Replays the voice from its own start into a discarded scratch buffer, so its envelope,
      // filter, phase and noise state match a from-zero render at the seek frame. Chunk size does
      // not change that state, because control steps follow voice age rather than block
      // boundaries.
      for (long n = p.start; n < position; n += PREROLL_BLOCK) {
        int frames = (int) Math.min(PREROLL_BLOCK, position - n);
        Arrays.fill(scratch, 0, frames, 0f);
        v.render(scratch, n, frames);
      }
      active.add(v);
    }
    fadeInStart = position;
    // A seek to frame 0 gets no fade, since a from-zero render starts silent anyway.
    fadeInEnd = position > 0 ? position + seekFadeSamples : 0;
  }

  // ---- rendering ----

  /** Renders {@code frames} mono frames at the cursor; returns how many carry song audio. */
  public int render(float[] out, int frames) {
    return render(out, 0, frames);
  }

  public int render(float[] out, int offset, int frames) {
    if (frames <= 0) {
      return 0;
    }
    // The mix buffer is reused across calls and grows to at least 256 frames, so tiny blocks do
    // not reallocate it repeatedly.
    if (mix.length < frames) {
      mix = new float[Math.max(frames, 256)];
    }
    Arrays.fill(mix, 0, frames, 0f);
    long blockStart = position;
    long blockEnd = position + frames;

    // Voices starting anywhere inside the block are admitted now. Voice.render skips the frames
    // before their start.
    while (nextPlan < plan.length && plan[nextPlan].start < blockEnd) {
      active.add(obtain(plan[nextPlan++]));
    }
    // Counted loops avoid allocating iterators
    for (int i = 0, n = active.size(); i < n; i++) {
      active.get(i).render(mix, blockStart, frames);
    }
    // Walks backwards so a removal does not shift entries still to be checked. Voices ending
    // inside this block are dropped only after they have added their last frames.
    for (int i = active.size() - 1; i >= 0; i--) {
      if (active.get(i).end() <= blockEnd) {
        pool.push(active.remove(i));
      }
    }

    // Frames at or after totalFrames are silence. For example, with 100 frames left and a
    // 4096-frame block, 100 is returned.
    int songFrames = (int) Math.max(0, Math.min(frames, totalFrames - blockStart));
    for (int i = 0; i < frames; i++) {
      if (i >= songFrames) {
        out[offset + i] = 0f; // silence past the end
        continue;
      }
      float y = SoftLimiter.apply(mix[i] * MASTER_GAIN);
      long n = blockStart + i;
      if (n < fadeInEnd) {
        // Linear fade-in from 0 at the seek frame, spanning 240 frames at 48 kHz.
        y *= (n - fadeInStart) / (float) seekFadeSamples;
      }
      out[offset + i] = y;
    }
    position = blockEnd;
    return songFrames;
  }

  /** Renders a whole song to one float buffer. */
  public static float[] renderAll(Song song, InstrumentLookup lookup, int sampleRate) {
    SongRenderer r = new SongRenderer(song, lookup, sampleRate);
    float[] out = new float[(int) r.totalFrames()];
    int done = 0;
    while (done < out.length) {
      // Render in blocks so the mix buffer stays small
      int n = Math.min(4096, out.length - done);
      r.render(out, done, n);
      done += n;
    }
    return out;
  }

  private Voice obtain(PlannedVoice p) {
    Voice v = pool.isEmpty() ? new Voice() : pool.pop();
    v.start(p, sampleRate, cutFadeSamples);
    return v;
  }

  /**
   * Lower-bound binary search that relies on plan being sorted by start. Returns plan.length when
   * every voice starts before the frame.
   */
  private int firstStartingAtOrAfter(long frame) {
    int lo = 0;
    int hi = plan.length;
    while (lo < hi) {
      // The unsigned shift keeps the midpoint correct even if lo + hi overflows int.
      int mid = (lo + hi) >>> 1;
      if (plan[mid].start < frame) {
        lo = mid + 1;
      } else {
        hi = mid;
      }
    }
    return lo;
  }
}
