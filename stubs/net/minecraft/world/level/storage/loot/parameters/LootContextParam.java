// Stand-in for Minecraft's LootContextParam, which is not served here: only the type.
package net.minecraft.world.level.storage.loot.parameters;

/**
 * Keeps no id, unlike Minecraft's.
 */
public final class LootContextParam<T> {
}
