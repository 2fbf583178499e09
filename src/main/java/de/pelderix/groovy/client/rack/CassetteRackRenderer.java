/*
 * Draws one spine model for each filled rack slot, using the variant that RackLayout picks from
 * the tape's song hex. Each spine is placed at its slot's offset through RackClient.drawPart,
 * which also turns it to the rack's facing.
 */
package de.pelderix.groovy.client.rack;

import com.mojang.blaze3d.vertex.PoseStack;

import de.pelderix.groovy.logic.rack.RackLayout;
import de.pelderix.groovy.rack.CassetteRackBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;

/**
 * Cassette spines standing in the rack, one per filled slot, the model variant picked from the
 * tape's song.
 */
final class CassetteRackRenderer implements BlockEntityRenderer<CassetteRackBlockEntity> {

    @Override
    public void render(CassetteRackBlockEntity rack, float pt, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // drawPart hands the level to the block model renderer, so nothing is drawn until the rack
        // has one.
        if (rack.getLevel() == null) return;
        ModelManager models = Minecraft.getInstance().getModelManager();
        for (int i = 0; i < RackLayout.SLOTS; i++) {
            // An empty slot leaves its place bare, so the rack shows gaps where no tape sits.
            if (rack.tape(i).isEmpty()) continue;
            BakedModel model = models.getModel(RackClient.SPINES
                    .get(RackLayout.spineVariant(rack.songHex(i))));
            // Slots differ only in x and y, in 16-unit model space, so the depth offset stays 0.
            RackClient.drawPart(model, rack.getLevel(), rack.getBlockState(), rack.getBlockPos(),
                    pose, buffers, overlay,
                    RackLayout.spineOffsetX(i), RackLayout.spineOffsetY(i), 0);
        }
    }
}
