// Stand-in for Minecraft's ServerLevel, which is not served here: a level of a server, with its players, its
// SavedData in the world folder and the chunks it has loaded.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    /** Chunks, packed as x and z, that stay loaded, and those a lookup loaded with the game time they stay until. */
    private final Set<Long> forcedChunks = new HashSet<>();
    private final Map<Long, Long> loadedUntil = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        Path root = server.getWorldPath(LevelResource.ROOT);
        Path folder = dimension.equals(OVERWORLD) ? root
                : root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        dataStorage = new DimensionDataStorage(folder.resolve("data"), server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public List<ServerPlayer> players() {
        return entities.stream().filter(e -> e instanceof ServerPlayer && !e.isRemoved()).map(e -> (ServerPlayer) e).toList();
    }

    /**
     * A chunk is loaded while something holds it: forced, a spawn chunk (within 2 of chunk 0, 0 in the overworld),
     * within 10 chunks of a player, or, loaded by a lookup, until the next tick.
     */
    @Override
    public boolean isLoaded(BlockPos pos) {
        int x = pos.getX() >> 4;
        int z = pos.getZ() >> 4;
        return forcedChunks.contains(chunk(x, z)) || loadedUntil.getOrDefault(chunk(x, z), -1L) >= getGameTime()
                || dimension().equals(OVERWORLD) && Math.max(Math.abs(x), Math.abs(z)) <= 2
                || players().stream().anyMatch(p -> Math.max(Math.abs((p.blockPosition().getX() >> 4) - x),
                        Math.abs((p.blockPosition().getZ() >> 4) - z)) <= 10);
    }

    /** Keeps the chunk loaded whatever holds it, or lets it go. */
    public boolean setChunkForced(int x, int z, boolean forced) {
        return forced ? forcedChunks.add(chunk(x, z)) : forcedChunks.remove(chunk(x, z));
    }

    /** A lookup in a chunk that isn't loaded loads it until the next tick. */
    private BlockPos load(BlockPos pos) {
        if (!isLoaded(pos)) {
            loadedUntil.put(chunk(pos.getX() >> 4, pos.getZ() >> 4), getGameTime() + 1);
        }
        return pos;
    }

    private static long chunk(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return super.getBlockState(load(pos));
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return super.getBlockEntity(load(pos));
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return super.setBlock(load(pos), state, flags);
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        // Always true here; the game answers from the chunk's ticket level, so a position out of
        // entity-ticking range gives false.
        return true;
    }

    /**
     * Does nothing here; in the game it works out the sky darkness from the time of day, rain and
     * thunder.
     */
    public void updateSkyBrightness() {
    }
}
