// Stand-in for Minecraft's client Sound, which is not served here: only the type.
package net.minecraft.client.resources.sounds;

public class Sound {
}
