// Stand-in for Minecraft's AnyOfCondition, which is not served here: passes when any of its terms does.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.Arrays;
import java.util.List;

public final class AnyOfCondition {
    private AnyOfCondition() {}

    public static LootItemCondition.Builder anyOf(LootItemCondition.Builder... terms) {
        return () -> {
            List<LootItemCondition> built = Arrays.stream(terms).map(LootItemCondition.Builder::build).toList();
            return context -> built.stream().anyMatch(term -> term.test(context));
        };
    }
}
