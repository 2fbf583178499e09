// Stand-in for Minecraft's LootContext, which is not served here: the level, random and parameters a roll
// uses, and (as NeoForge adds) the id of the table rolled.
package net.minecraft.world.level.storage.loot;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
    private final ServerLevel level;
    private final RandomSource random;
    @Nullable
    private final LootParams params;
    @Nullable
    private final ResourceLocation queriedLootTableId;

    /**
     * A context built this way has no params, so getParamOrNull gives null for every parameter;
     * Minecraft's LootContext always carries its LootParams.
     */
    public LootContext(ServerLevel level, RandomSource random) {
        this.level = level;
        this.random = random;
        this.params = null;
        this.queriedLootTableId = null;
    }

    public LootContext(LootParams params, RandomSource random, @Nullable ResourceLocation queriedLootTableId) {
        this.level = params.getLevel();
        this.random = random;
        this.params = params;
        this.queriedLootTableId = queriedLootTableId;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public RandomSource getRandom() {
        return random;
    }

    @Nullable
    public <T> T getParamOrNull(LootContextParam<T> param) {
        return params == null ? null : params.getParamOrNull(param);
    }

    @Nullable
    public ResourceLocation getQueriedLootTableId() {
        return queriedLootTableId;
    }
}
