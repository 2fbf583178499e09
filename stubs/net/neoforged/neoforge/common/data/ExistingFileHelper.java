// Stand-in for NeoForge's ExistingFileHelper, which is not served here: only the type.
package net.neoforged.neoforge.common.data;

public class ExistingFileHelper {
}
