package de.pelderix.groovy.client.audio;

import de.pelderix.groovy.sound.GroovySounds;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * A broadcast as a Minecraft sound: a non-looping sound instance fed our own
 * {@link AudioStream}. A positioned source fades linearly with distance; a
 * listener source plays relative to the player without attenuation.
 */
final class BroadcastSoundInstance extends AbstractTickableSoundInstance {
    /** Hearing radius in blocks. */
    static final float HEARING_BLOCKS = 24f;
    /** Linear attenuation distance. */
    private static final float ATTENUATION_DISTANCE = HEARING_BLOCKS - 8f;
    /** Supplies the stream each time the engine asks. */
    private final Supplier<CompletableFuture<AudioStream>> stream;
    /** Re-resolved every tick so the sound follows a moving source. */
    private final Supplier<BroadcastSource> source;

    BroadcastSoundInstance(BroadcastSource initial, Supplier<BroadcastSource> source,
            Supplier<CompletableFuture<AudioStream>> stream) {
        // Plays on the RECORDS category, so the player's music-block volume setting applies.
        super(GroovySounds.BROADCAST.get(), SoundSource.RECORDS, SoundInstance.createUnseededRandom());
        this.stream = stream;
        this.source = source;
        // Not looping. The supplied stream alone decides how long it plays.
        this.looping = false;
        this.delay = 0;
        if (initial instanceof BroadcastSource.At at) {
            attenuation = SoundInstance.Attenuation.LINEAR;
            relative = false;
            // Linear fade range scales with volume above 1: 1.5 × 16 (ATTENUATION_DISTANCE) = 24,
            // matching HEARING_BLOCKS.
            volume = 1.5f;
            moveTo(at.position());
        } else {
            // Heard at the listener: relative to the player, no distance fade.
            attenuation = SoundInstance.Attenuation.NONE;
            // Relative with position zero means the sound sits at the listener.
            relative = true;
            volume = 1.0f;
            moveTo(Vec3.ZERO);
        }
    }

    private void moveTo(Vec3 p) {
        x = p.x;
        y = p.y;
        z = p.z;
    }

    /** Follow the source if it moves. */
    @Override
    public void tick() {
        // A relative sound never moves. If the source becomes a Listener, a positioned sound stays
        // where it last was.
        if (source.get() instanceof BroadcastSource.At at && !relative) {
            moveTo(at.position());
        }
    }

    /** Stop playback. */
    void finish() {
        // Marks the instance stopped, so the sound engine drops it.
        stop();
    }

    @Override
    public CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping) {
        // Ignores the buffer library and sound. A fresh future comes from the supplier each time
        // the engine asks.
        return stream.get();
    }
}
