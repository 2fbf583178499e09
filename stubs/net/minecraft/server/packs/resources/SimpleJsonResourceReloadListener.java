// Stand-in for Minecraft's SimpleJsonResourceReloadListener, which is not served here: reads every JSON file
// under data/<namespace>/<directory>/ and hands them to apply.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;

public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Gson gson;
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        apply(scan(manager, directory, gson), manager, new ProfilerFiller() { });
    }

    /** As the game's reload listeners read: a file that does not parse is logged and left out. */
    public static Map<ResourceLocation, JsonElement> scan(ResourceManager manager, String directory, Gson gson) {
        return scan(manager, directory, gson, false);
    }

    /** Every JSON file under data/<namespace>/<directory>/, by its id: the path within the directory, no ".json".
     * Strict, a file that does not parse throws. */
    public static Map<ResourceLocation, JsonElement> scan(ResourceManager manager, String directory, Gson gson, boolean strict) {
        Map<ResourceLocation, JsonElement> read = new HashMap<>();
        manager.listResources(directory, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                    path.substring(directory.length() + 1, path.length() - ".json".length()));
            try (Reader reader = resource.openAsReader()) {
                read.put(id, gson.fromJson(reader, JsonElement.class));
            } catch (IOException e) {
                // A file that cannot be read throws here; the game logs it and goes on, as it does
                // for a parse error.
                throw new UncheckedIOException(e);
            } catch (JsonParseException e) {
                if (strict) {
                    throw e;
                }
                LOGGER.error("Couldn't parse data file {} from {}: {}", id, file, e.getMessage());
            }
        });
        return read;
    }

    protected abstract void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler);
}
