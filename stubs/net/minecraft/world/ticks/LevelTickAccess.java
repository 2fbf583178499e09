// Stand-in for Minecraft's LevelTickAccess, which is not served here: the scheduled ticks of a level.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class LevelTickAccess<T> {
    private record Scheduled<T>(BlockPos pos, T type, long due) {
    }

    private final List<Scheduled<T>> ticks = new ArrayList<>();

    public void schedule(BlockPos pos, T type, long due) {
        if (!hasScheduledTick(pos, type)) {
            ticks.add(new Scheduled<>(pos.immutable(), type, due));
        }
    }

    public boolean hasScheduledTick(BlockPos pos, T type) {
        return ticks.stream().anyMatch(t -> t.pos.equals(pos) && t.type == type);
    }

    public void clearArea(BoundingBox area) {
        ticks.removeIf(t -> area.isInside(t.pos));
    }

    /** Runs, in order, the ticks due by {@code time}. */
    public void runDue(long time, BiConsumer<BlockPos, T> run) {
        List<Scheduled<T>> due = ticks.stream().filter(t -> t.due <= time).toList();
        ticks.removeAll(due);
        due.forEach(t -> run.accept(t.pos, t.type));
    }
}
