// Stand-in for NeoForge's Dist, which is not served here: the physical sides.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
