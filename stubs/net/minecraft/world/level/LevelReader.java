// Stand-in for Minecraft's LevelReader, which is not served here: the members this mod calls.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
    boolean isClientSide();

    default int getMaxBuildHeight() {
        // Fixed here; the game takes it from the dimension type.
        return 320;
    }
}
