// Stand-in for Minecraft's SoundInstance, which is not served here: the members this mod calls.
package net.minecraft.client.resources.sounds;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    /** Plain: no buffered sound is served; the mod's instances hand out their own stream. */
    default CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping) {
        // Completes with null, while Minecraft's default reads the stream from the buffer library.
        return CompletableFuture.completedFuture(null);
    }

    enum Attenuation {
        NONE,
        LINEAR
    }
}
