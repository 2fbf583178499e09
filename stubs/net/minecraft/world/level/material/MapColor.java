// Stand-in for Minecraft's MapColor, which is not served here: the colours this mod names.
package net.minecraft.world.level.material;

/**
 * These carry no id or colour value, unlike Minecraft's.
 */
public final class MapColor {
    public static final MapColor WOOD = new MapColor();
    public static final MapColor SAND = new MapColor();
    public static final MapColor SNOW = new MapColor();
    public static final MapColor METAL = new MapColor();
    public static final MapColor COLOR_BLACK = new MapColor();
    public static final MapColor COLOR_BLUE = new MapColor();
    public static final MapColor COLOR_BROWN = new MapColor();
    public static final MapColor COLOR_GRAY = new MapColor();
    public static final MapColor COLOR_RED = new MapColor();

    private MapColor() {
    }
}
