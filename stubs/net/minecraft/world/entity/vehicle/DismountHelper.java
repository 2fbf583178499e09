// Stand-in for Minecraft's DismountHelper, which is not served here: a spot is free when neither it nor the
// block above suffocates.
package net.minecraft.world.entity.vehicle;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DismountHelper {
    private DismountHelper() {
    }

    @Nullable
    public static Vec3 findSafeDismountLocation(EntityType<?> type, Level level, BlockPos pos, boolean checkClimbable) {
        return level.getBlockState(pos).isSuffocating(level, pos) || level.getBlockState(pos.above()).isSuffocating(level, pos.above())
                ? null : Vec3.atBottomCenterOf(pos);
    }

    public static boolean canDismountTo(Level level, LivingEntity entity, AABB box) {
        // This is always true here, while the game refuses a box that collides with blocks or
        // leaves the world border.
        return true;
    }
}
