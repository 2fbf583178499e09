// Stand-in for Minecraft's SoundBufferLibrary, which is not served here: only the type.
package net.minecraft.client.sounds;

public class SoundBufferLibrary {
}
