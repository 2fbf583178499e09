// Stand-in for Minecraft's AudioStream, which is not served here: the stream shape the mod implements.
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public interface AudioStream extends Closeable {
    AudioFormat getFormat();

    /** Up to {@code size} bytes of PCM in {@link #getFormat()}, or null once the stream has ended. */
    ByteBuffer read(int size) throws IOException;
}
