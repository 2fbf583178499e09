// Stand-in for Mojang's blaze3d PoseStack, which is not served here: the members this mod calls (no drawing).
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public void pushPose() {}

    public void popPose() {}

    /**
     * No effect here; blaze3d moves the top pose.
     */
    public void translate(double x, double y, double z) {}

    /** Takes the rotation {@code Axis.rotationDegrees} returns (JOML is not served here). */
    public void mulPose(Object rotation) {}
}
