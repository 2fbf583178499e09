// Stand-in for Minecraft's SimpleParticleType, which is not served here: the members this mod calls.
package net.minecraft.core.particles;

public class SimpleParticleType implements ParticleOptions {
}
