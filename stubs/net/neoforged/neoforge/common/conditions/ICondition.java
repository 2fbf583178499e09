// Stand-in for NeoForge's ICondition, which is not served here: the condition shape this mod implements.
package net.neoforged.neoforge.common.conditions;

import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

public interface ICondition {
    boolean test(IContext context);

    MapCodec<? extends ICondition> codec();

    /** Plain: the conditions of a data file are not read here, so every file counts as loaded. */
    static <T> boolean conditionsMatched(DynamicOps<T> ops, T element) {
        return true;
    }

    interface IContext {
    }
}
