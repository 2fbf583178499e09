// Stand-in for Mojang's Axis, which is not served here: the members this mod calls (no JOML maths).
package com.mojang.math;

@FunctionalInterface
public interface Axis {
    /**
     * Returns the degrees unchanged, not a Quaternionf.
     */
    Axis YP = degrees -> degrees;

    Object rotationDegrees(float degrees);
}
