// Stand-in for Minecraft's FormattedCharSequence, which is not served here: only the type is used.
package net.minecraft.util;

public interface FormattedCharSequence {
}
