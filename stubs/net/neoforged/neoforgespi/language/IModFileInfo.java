// Stand-in for NeoForge's IModFileInfo, which is not served here: the file a mod came from.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
