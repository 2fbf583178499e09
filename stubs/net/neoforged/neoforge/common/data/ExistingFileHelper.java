// Stand-in for NeoForge's ExistingFileHelper, which is not served here: whether a resource the data
// providers name exists, looked up on the classpath (the mod's resources).
package net.neoforged.neoforge.common.data;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public class ExistingFileHelper {
    public boolean exists(ResourceLocation loc, PackType packType, String pathSuffix, String pathPrefix) {
        // Vanilla's own files (namespace minecraft) can't be on this classpath, so they count as present.
        return loc.getNamespace().equals("minecraft") || getClass().getClassLoader().getResource(packType.getDirectory()
                + "/" + loc.getNamespace() + "/" + pathPrefix + "/" + loc.getPath() + pathSuffix) != null;
    }

    public boolean exists(ResourceLocation loc, ResourceType type) {
        return exists(loc, type.packType(), type.suffix(), type.prefix());
    }

    public record ResourceType(PackType packType, String suffix, String prefix) {
    }
}
