// Stand-in for NeoForge's IModFile, which is not served here: a mod's file and its resources.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path findResource(String... pathName);
}
