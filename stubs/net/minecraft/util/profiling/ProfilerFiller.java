// Stand-in for Minecraft's ProfilerFiller, which is not served here: only the type is used.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
