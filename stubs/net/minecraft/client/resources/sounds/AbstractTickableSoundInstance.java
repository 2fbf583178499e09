// Stand-in for Minecraft's AbstractTickableSoundInstance, which is not served here: the fields and
// methods this mod's sound instance uses (no playback).
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractTickableSoundInstance implements SoundInstance {
    protected float volume = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
    protected boolean relative;

    protected AbstractTickableSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {}

    public abstract void tick();

    /**
     * Does nothing here, while Minecraft marks the instance stopped.
     */
    protected final void stop() {}
}
