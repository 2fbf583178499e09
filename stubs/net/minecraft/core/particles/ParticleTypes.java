// Stand-in for Minecraft's ParticleTypes, which is not served here: the particles this mod names.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType WHITE_SMOKE = new SimpleParticleType();

    private ParticleTypes() {
    }
}
