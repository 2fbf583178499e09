// Stand-in for Minecraft's Criterion, which is not served here: only the type.
package net.minecraft.advancements;

public final class Criterion<T> {
}
