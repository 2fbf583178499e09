// Stand-in for Mojang's blaze3d VertexConsumer, which is not served here: only the type.
package com.mojang.blaze3d.vertex;

/**
 * No methods, unlike blaze3d's VertexConsumer.
 */
public interface VertexConsumer {
}
