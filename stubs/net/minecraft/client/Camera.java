// Stand-in for Minecraft's Camera, which is not served here: the members this mod calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    /**
     * Always the origin here, unlike Minecraft.
     */
    public Vec3 getPosition() {
        return Vec3.ZERO;
    }
}
