// Stand-in for Minecraft's LootContextParams, which is not served here: the parameter this mod names.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.phys.Vec3;

public final class LootContextParams {
    public static final LootContextParam<Vec3> ORIGIN = new LootContextParam<>();

    private LootContextParams() {}
}
