// Stand-in for Minecraft's LootPool, which is not served here: its rolls, entries and conditions; each roll
// adds one of the entries whose conditions pass.
package net.minecraft.world.level.storage.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

public record LootPool(ConstantValue rolls, List<LootItem> entries, List<LootItemCondition> conditions) {
    static final Codec<LootPool> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConstantValue.CODEC.fieldOf("rolls").forGetter(LootPool::rolls),
            LootItem.CODEC.listOf().fieldOf("entries").forGetter(LootPool::entries),
            LootItemCondition.CODEC.listOf().optionalFieldOf("conditions", List.of()).forGetter(LootPool::conditions))
            .apply(i, LootPool::new));

    public static Builder lootPool() {
        return new Builder();
    }

    void addRandomItems(Consumer<ItemStack> out, LootContext context) {
        if (!conditions.stream().allMatch(c -> c.test(context))) {
            return;
        }
        for (int n = 0; n < (int) rolls.value(); n++) {
            List<LootItem> open = entries.stream().filter(e -> e.canRun(context)).toList();
            if (!open.isEmpty()) {
                // The pick here is uniform among the entries that can run, whereas Minecraft
                // weights it by each entry's weight and quality and also applies bonus rolls and
                // pool functions.
                ItemStack stack = open.get(context.getRandom().nextInt(open.size())).createItemStack(context);
                if (!stack.isEmpty()) {
                    out.accept(stack);
                }
            }
        }
    }

    public static class Builder {
        private final List<LootItem> entries = new ArrayList<>();
        private final List<LootItemCondition> conditions = new ArrayList<>();

        public Builder add(LootPoolSingletonContainer.Builder entry) {
            entries.add(entry.build());
            return this;
        }

        public Builder when(LootItemCondition.Builder condition) {
            conditions.add(condition.build());
            return this;
        }

        public LootPool build() {
            return new LootPool(ConstantValue.exactly(1), List.copyOf(entries), List.copyOf(conditions));
        }
    }
}
