// Stand-in for Minecraft's Util, which is not served here: the members this mod calls.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;

public final class Util {
    private Util() {
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static ExecutorService backgroundExecutor() {
        // The JVM's common pool, unlike Minecraft's, which runs its own worker pool.
        return ForkJoinPool.commonPool();
    }
}
