// Stand-in for Minecraft's SoundSource, which is not served here: the constants this mod uses.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, RECORDS, BLOCKS
}
