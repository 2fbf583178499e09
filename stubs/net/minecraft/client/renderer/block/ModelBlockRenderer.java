// Stand-in for Minecraft's ModelBlockRenderer, which is not served here: the members this mod calls (no drawing).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class ModelBlockRenderer {
    /**
     * Draws nothing here, while Minecraft emits the model's quads into the buffer.
     */
    public void tesselateBlock(Level level, BakedModel model, BlockState state, BlockPos pos, PoseStack pose,
                               VertexConsumer buffer, boolean checkSides, RandomSource random, long seed,
                               int overlay, ModelData data, RenderType type) {}
}
