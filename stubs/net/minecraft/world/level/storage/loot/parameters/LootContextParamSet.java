// Stand-in for Minecraft's LootContextParamSet, which is not served here: a set by its id, the type a loot
// table of it is written with.
package net.minecraft.world.level.storage.loot.parameters;

/**
 * Holds no required or allowed parameters, unlike Minecraft's.
 */
public record LootContextParamSet(String id) {
}
