package de.pelderix.groovy.comfort;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The invisible entity someone sits on: the rideable seat of a couch. It places its rider at
 * sitting height and picks a safe spot around the couch to stand up to.
 */
public class SeatEntity extends Entity {

    /** Height of the passenger attachment point above the seat entity. */
    public static final float SEAT_HEIGHT = 0.5f;

    /** The face of the couch the seat looks out over, set when the seat is created. */
    private Direction facing = Direction.NORTH;

    public SeatEntity(EntityType<? extends SeatEntity> type, Level level) {
        super(type, level);
        noPhysics = true; // sits where it is told, whatever the floor does underneath
    }

    /** A seat over the couch at {@code pos} looking out over the {@code facing} face. */
    public static SeatEntity at(Level level, BlockPos pos, Direction facing) {
        SeatEntity seat = new SeatEntity(ComfortRegistry.SEAT.get(), level);
        seat.facing = facing;
        // The seat stands on the floor of the couch block; the rider sits SEAT_HEIGHT above that.
        seat.setPos(Vec3.atBottomCenterOf(pos));
        seat.setYRot(facing.getOpposite().toYRot());
        return seat;
    }

    /** The seats inside the block at {@code pos}. */
    public static List<SeatEntity> in(Level level, BlockPos pos) {
        return level.getEntitiesOfClass(SeatEntity.class, new AABB(pos));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // No synced state of its own.
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // No saved state of its own.
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Nothing, see above.
    }

    @Override
    public void tick() {
        if (level().isClientSide) {
            return;
        }
        if (!isVehicle()) {
            discard(); // nobody sits on it any more
            return;
        }
        // The couch underneath is gone.
        if (!(level().getBlockState(blockPosition()).getBlock() instanceof CouchBlock)) {
            discard();
        }
    }

    // -- Seating ---------------------------------------------------------------------------

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        return new Vec3(0, SEAT_HEIGHT, 0);
    }

    @Override
    public void remove(RemovalReason reason) {
        // remove also runs on the client, where passengers are not let go here.
        if (!level().isClientSide) {
            unseatAll();
        }
        super.remove(reason);
    }

    /**
     * Lets everyone sitting on this seat go. Players additionally get their current position
     * sent to their client.
     */
    public void unseatAll() {
        // Copies the passenger list first because stopRiding takes the passenger off this seat's
        // live list while the loop runs.
        for (Entity passenger : new ArrayList<>(getPassengers())) {
            passenger.stopRiding();
            if (passenger instanceof ServerPlayer player && player.connection != null) {
                // Sends the server's position to the player's client after stopRiding, so the
                // client does not keep a position of its own.
                player.connection.teleport(player.getX(), player.getY(), player.getZ(),
                        player.getYRot(), player.getXRot());
            }
        }
    }

    /**
     * Where a rider stands up: the first safe spot around the couch, front first, then the
     * sides and the back, on the same level, one above and one below.
     */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        BlockPos couch = blockPosition();
        Direction face = facing;
        Direction left = face.getClockWise();
        Direction right = face.getCounterClockWise();
        BlockPos[] spots = {
                couch.relative(face),
                couch.relative(face).relative(left),
                couch.relative(face).relative(right),
                couch.relative(left),
                couch.relative(right),
                couch.relative(face.getOpposite()),
        };
        // Every spot is tried at one height before any spot at the next, so a back spot on the
        // same level wins over a front spot one block up.
        for (int dy : new int[]{0, 1, -1}) {
            for (BlockPos spot : spots) {
                Vec3 pos = safe(passenger, spot.above(dy));
                if (pos != null) {
                    return pos;
                }
            }
        }
        // All cramped: the couch's own block, then the block above it, then vanilla's choice.
        Vec3 here = safe(passenger, couch);
        // If every spot around is blocked, the couch's own block is tried, then the block above
        // it.
        if (here == null) {
            here = safe(passenger, couch.above());
        }
        return here != null ? here : super.getDismountLocationForPassenger(passenger);
    }

    /**
     * A dismount location at {@code spot} where the passenger fits in its current pose, or null.
     */
    @Nullable
    private Vec3 safe(LivingEntity passenger, BlockPos spot) {
        Vec3 pos = DismountHelper.findSafeDismountLocation(passenger.getType(), level(), spot, true);
        if (pos == null) {
            return null;
        }
        // findSafeDismountLocation only knows the entity type's size. This second check tests the
        // rider's bounds in its current pose, so a spot too tight for that pose is refused.
        return DismountHelper.canDismountTo(level(), passenger, passenger.getLocalBoundsForPose(passenger.getPose()).move(pos))
                ? pos : null;
    }

    /** The face the seat looks out over: that way is the front of its couch. */
    public Direction facing() {
        return facing;
    }
}
