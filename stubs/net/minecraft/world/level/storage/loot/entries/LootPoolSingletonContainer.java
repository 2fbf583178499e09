// Stand-in for Minecraft's LootPoolSingletonContainer, which is not served here: the builder chain this mod calls.
package net.minecraft.world.level.storage.loot.entries;

import java.util.function.Function;

import net.minecraft.world.level.storage.loot.functions.LootItemConditionalFunction;

public abstract class LootPoolSingletonContainer {
    public static class Builder {
        public <E> Builder apply(Iterable<E> values, Function<E, LootItemConditionalFunction.Builder> function) {
            return this;
        }
    }
}
