// Stand-in for NeoForge's IModInfo, which is not served here: a mod's version and file.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    ArtifactVersion getVersion();

    IModFileInfo getOwningFile();
}
