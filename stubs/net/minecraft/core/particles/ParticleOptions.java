// Stand-in for Minecraft's ParticleOptions, which is not served here: particles are not drawn here.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
