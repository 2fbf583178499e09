/*
 * Builds the whole file in memory, a 44-byte header followed by the samples, then writes it in one
 * call.
 */
package de.pelderix.groovy.logic.synth;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Writes mono 16-bit PCM RIFF/WAVE files. */
final class WavWriter {

    private WavWriter() {
    }

    static void write(Path file, float[] samples, int sampleRate) throws IOException {
        int data = samples.length * Pcm16.BYTES_PER_FRAME;
        // Little-endian, as RIFF requires; 44 is the header size.
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own eight bytes: 36 header bytes plus the
        // data.
        b.put(ascii("RIFF")).putInt(36 + data).put(ascii("WAVE"));
        // fmt chunk: PCM, one channel, 16 bits.
        b.put(ascii("fmt ")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * Pcm16.BYTES_PER_FRAME)
                .putShort((short) Pcm16.BYTES_PER_FRAME).putShort((short) 16);
        b.put(ascii("data")).putInt(data);
        Pcm16.write(samples, 0, samples.length, b);
        // Made absolute so a bare file name still has a parent directory to create.
        Path dir = file.toAbsolutePath().getParent();
        if (dir != null)
            Files.createDirectories(dir);
        Files.write(file, b.array());
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
