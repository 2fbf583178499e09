// Stand-in for Minecraft's ChatFormatting, which is not served here: the constants this mod uses.
package net.minecraft;

public enum ChatFormatting {
    DARK_RED, DARK_GRAY, GRAY, GREEN, AQUA, RED, YELLOW, WHITE, ITALIC
}
