// Stand-in for Minecraft's CachedOutput, which is not served here: writes bytes to a path (no hash cache).
package net.minecraft.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

@FunctionalInterface
public interface CachedOutput {
    CachedOutput NO_CACHE = (path, data) -> {
        Files.createDirectories(path.getParent());
        Files.write(path, data);
    };

    /**
     * Takes no hash argument, unlike Minecraft's.
     */
    void writeIfNeeded(Path path, byte[] data) throws IOException;
}
