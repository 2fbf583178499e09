// Stand-in for Minecraft's LivingEntity, which is not served here: the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public Pose getPose() {
        return Pose.STANDING;
    }

    public AABB getLocalBoundsForPose(Pose pose) {
        return new AABB(-0.3, 0, -0.3, 0.3, 1.8, 0.3);
    }

    /**
     * The eyes sit a fixed 1.62 up for every entity here, while the game's eye height depends on
     * type and pose.
     */
    public Vec3 getEyePosition() {
        return position().add(0, 1.62, 0);
    }

    /** Leaves the vehicle and stands where it says. */
    @Override
    public void stopRiding() {
        Entity vehicle = getVehicle();
        super.stopRiding();
        if (vehicle != null) {
            setPos(vehicle.getDismountLocationForPassenger(this));
        }
    }
}
