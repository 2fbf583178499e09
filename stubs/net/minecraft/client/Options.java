// Stand-in for Minecraft's client Options, which is not served here: the members this mod calls.
package net.minecraft.client;

import net.minecraft.sounds.SoundSource;

public class Options {
    /**
     * Every source is at full volume here.
     */
    public float getSoundSourceVolume(SoundSource source) {
        return 1.0F;
    }
}
