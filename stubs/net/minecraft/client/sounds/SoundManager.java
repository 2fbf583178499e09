// Stand-in for Minecraft's SoundManager, which is not served here: nothing is played.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) {}

    public void stop(SoundInstance sound) {}

    public boolean isActive(SoundInstance sound) {
        return false;
    }
}
