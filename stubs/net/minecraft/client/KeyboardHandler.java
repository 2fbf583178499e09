// Stand-in for Minecraft's KeyboardHandler, which is not served here: the clipboard keeps what is set.
package net.minecraft.client;

public class KeyboardHandler {
    /**
     * Kept in memory here, not on the system clipboard.
     */
    private String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
    }
}
