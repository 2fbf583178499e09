// Stand-in for Minecraft's ClientInformation, which is not served here: the members this mod calls.
package net.minecraft.server.level;

public record ClientInformation(String language) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us");
    }
}
