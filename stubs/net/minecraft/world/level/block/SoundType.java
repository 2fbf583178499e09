// Stand-in for Minecraft's SoundType, which is not served here: the sound groups this mod names.
package net.minecraft.world.level.block;

/**
 * Holds no sounds, volume or pitch, unlike vanilla; the groups differ only by identity.
 */
public class SoundType {
    public static final SoundType STONE = new SoundType();
    public static final SoundType WOOD = new SoundType();
    public static final SoundType WOOL = new SoundType();
    public static final SoundType METAL = new SoundType();
    public static final SoundType LANTERN = new SoundType();
    public static final SoundType DECORATED_POT = new SoundType();
}
