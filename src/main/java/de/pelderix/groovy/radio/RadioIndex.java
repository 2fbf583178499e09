/*
 * Keeps, in one static map, the radio block entities currently loaded in each server level, keyed
 * by block position. Radios enter it through add when they load on the server and leave it through
 * remove when they are removed. The all and near lookups return new lists, so callers can change
 * them without touching the index. When the last radio of a level is removed, that level's entry
 * is dropped too.
 */
package de.pelderix.groovy.radio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Geladene Radios je Level, nach Blockposition.
 */
public final class RadioIndex {

    private RadioIndex() {
    }

    private static final Map<ServerLevel, Map<BlockPos, RadioBlockEntity>> LOADED = new HashMap<>();

    static void add(ServerLevel level, RadioBlockEntity radio) {
        // The immutable copy keeps a mutable position that the caller changes later from
        // corrupting the map key.
        LOADED.computeIfAbsent(level, l -> new HashMap<>()).put(radio.getBlockPos().immutable(), radio);
    }

    static void remove(ServerLevel level, RadioBlockEntity radio) {
        Map<BlockPos, RadioBlockEntity> radios = LOADED.get(level);
        if (radios == null) {
            return;
        }
        // The two-argument remove deletes only when the position still maps to this very radio, so
        // another radio registered at the same position stays.
        radios.remove(radio.getBlockPos(), radio);
        if (radios.isEmpty()) {
            LOADED.remove(level);
        }
    }

    /** Alle geladenen Radios des Levels (als Kopie). */
    public static List<RadioBlockEntity> all(ServerLevel level) {
        Map<BlockPos, RadioBlockEntity> radios = LOADED.get(level);
        return radios == null ? List.of() : new ArrayList<>(radios.values());
    }

    /** Geladene Radios dieses Levels, deren Mitte höchstens {@code radius} von {@code at} entfernt ist. */
    public static List<RadioBlockEntity> near(ServerLevel level, Vec3 at, double radius) {
        Map<BlockPos, RadioBlockEntity> radios = LOADED.get(level);
        if (radios == null) {
            return List.of();
        }
        // Squared distances avoid a square root: for radius 4, r2 is 16, and a centre 3 blocks
        // away on two axes (3² + 3² = 18) is left out.
        double r2 = radius * radius;
        List<RadioBlockEntity> out = new ArrayList<>();
        for (RadioBlockEntity radio : radios.values()) {
            if (Vec3.atCenterOf(radio.getBlockPos()).distanceToSqr(at) <= r2) {
                out.add(radio);
            }
        }
        return out;
    }

    public static int size() {
        return LOADED.values().stream().mapToInt(Map::size).sum();
    }

    static Collection<ServerLevel> levels() {
        // This is the live key set, not a copy, so it changes whenever radios are added or
        // removed.
        return LOADED.keySet();
    }

    public static void clear() {
        LOADED.clear();
    }
}
