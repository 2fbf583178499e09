// Stand-in for Minecraft's PackType, which is not served here: the pack folder the data providers look in.
package net.minecraft.server.packs;

public enum PackType {
    /**
     * No SERVER_DATA constant here.
     */
    CLIENT_RESOURCES("assets");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }
}
