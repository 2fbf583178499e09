// Stand-in for Minecraft's SetItemCountFunction, which is not served here: the builder this mod calls.
package net.minecraft.world.level.storage.loot.functions;

import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

public final class SetItemCountFunction {
    private SetItemCountFunction() {}

    public static LootItemConditionalFunction.Builder setCount(ConstantValue count) {
        return new LootItemConditionalFunction.Builder();
    }
}
