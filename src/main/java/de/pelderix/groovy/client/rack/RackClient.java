/*
 * Registers the standalone spine and cone models and the two block entity renderers on the mod
 * bus, and hooks the cone pulse tick and logout reset on the game bus. The renderers look up the
 * models named by SPINES and CONE and draw them through drawPart, which turns each piece to the
 * block's horizontal facing before tessellating it.
 */
package de.pelderix.groovy.client.rack;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import de.pelderix.groovy.Groovy;
import de.pelderix.groovy.rack.RackRegistry;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.NeoForge;

/** Client side of the two rack blocks: the cone's motion, the cassettes' spines, and their models. */
public final class RackClient {
    private RackClient() {}

    /** Wires models and renderers on the mod bus, and the pulse tick and reset on the game bus. */
    public static void init(IEventBus modBus) {
        // The renderers fetch these extra models by the same locations, so each part they draw
        // must be registered here.
        modBus.addListener(ModelEvent.RegisterAdditional.class, RackClient::onRegisterAdditional);
        modBus.addListener(EntityRenderersEvent.RegisterRenderers.class,
                RackClient::onRegisterRenderers);
        // This runs on every client tick, but SpeakerPulses only gathers its sources on every
        // tenth one.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> SpeakerPulses.tick());
        // Dropping sources, picks and timelines on logout keeps broadcasts from the last world
        // from driving cones in the next.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class,
                e -> SpeakerPulses.clear());
    }

    // === Extra models drawn by the renderers. ===

    /** The spine models, one per colour variant. */
    static final List<ModelResourceLocation> SPINES = IntStream.range(0, 5)
            .mapToObj(i -> part("cassette_rack_tape_"
                    + List.of("blank", "red", "amber", "green", "blue").get(i)))
            .toList();

    static final ModelResourceLocation CONE = part("monitor_speaker_cone");

    /**
     * Builds a standalone location under the mod's namespace, so "monitor_speaker_cone" becomes
     * block/monitor_speaker_cone.
     */
    private static ModelResourceLocation part(String id) {
        return ModelResourceLocation.standalone(Groovy.id("block/" + id));
    }

    private static void onRegisterAdditional(ModelEvent.RegisterAdditional event) {
        SPINES.forEach(event::register);
        event.register(CONE);
    }

    /**
     * Neither renderer needs the context, so the factories ignore it.
     */
    private static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(RackRegistry.CASSETTE_RACK_ENTITY.get(),
                ctx -> new CassetteRackRenderer());
        event.registerBlockEntityRenderer(RackRegistry.MONITOR_SPEAKER_ENTITY.get(),
                ctx -> new MonitorSpeakerRenderer());
    }

    // === Drawing. ===

    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * One model piece in the 16-unit model space, turned to the block's facing and slid by the
     * given offsets.
     */
    static void drawPart(BakedModel model, Level level, BlockState state, BlockPos pos,
                         PoseStack pose, MultiBufferSource buffers, int overlay,
                         double dx, double dy, double dz) {
        // A block state without a horizontal facing is drawn as if it faced north.
        Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        pose.pushPose();
        // Steps to the block centre, turns about the vertical axis, then steps back, so the piece
        // rotates in place; the offsets are divided by 16 to turn model units into blocks, so dx 4
        // moves 0.25.
        pose.translate(0.5, 0, 0.5);
        // Direction.toYRot gives north 180 and east 270, so north turns by 0 degrees and east by
        // -90.
        pose.mulPose(Axis.YP.rotationDegrees(180 - facing.toYRot()));
        pose.translate(-0.5 + dx / 16.0, dy / 16.0, -0.5 + dz / 16.0);
        VertexConsumer buffer = buffers.getBuffer(RenderType.cutout());
        // Passing false for the side check draws every face, whatever the neighbours. Seeding from
        // the state and position keeps any random model choice the same on every frame.
        Minecraft.getInstance().getBlockRenderer().getModelRenderer().tesselateBlock(level, model,
                state, pos, pose, buffer, false, RANDOM, state.getSeed(pos), overlay,
                ModelData.EMPTY, RenderType.cutout());
        // Popping restores the pose the caller passed in, so the next part starts from the block
        // origin again.
        pose.popPose();
    }
}
