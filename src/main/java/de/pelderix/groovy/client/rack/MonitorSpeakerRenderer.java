package de.pelderix.groovy.client.rack;

import com.mojang.blaze3d.vertex.PoseStack;

import de.pelderix.groovy.rack.MonitorSpeakerBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.resources.model.BakedModel;

/**
 * The cone moves with the nearest broadcast beside the cabinet — and one with nothing behind
 * it does not move at all.
 */
final class MonitorSpeakerRenderer implements BlockEntityRenderer<MonitorSpeakerBlockEntity> {

    @Override
    public void render(MonitorSpeakerBlockEntity speaker, float pt, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // drawPart needs the level to tesselate.
        if (speaker.getLevel() == null) return;
        BakedModel cone = Minecraft.getInstance().getModelManager().getModel(RackClient.CONE);
        // 0 when nothing drives the cone or the speaker option is off, leaving it at rest.
        double offset = SpeakerPulses.push(speaker.getBlockPos());
        // The push is applied along the model's z axis, negated, in sixteenths of a block.
        RackClient.drawPart(cone, speaker.getLevel(), speaker.getBlockState(),
                speaker.getBlockPos(), pose, buffers, overlay, 0, 0, -offset);
    }
}
