/*
 * Draws a survey flag: a pole and a red or green cloth, as custom geometry turned by the flag's yaw.
 */
package com.brileria.groundworksbulldozer.client.render;

import com.brileria.groundworksbulldozer.GroundworksBulldozerMod;
import com.brileria.groundworksbulldozer.entity.SurveyFlagEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * Stores the flag's colour, yaw and age in its render state and draws two flat quads; it uses no
 * model layer.
 */
public class SurveyFlagRenderer extends EntityRenderer<SurveyFlagEntity, SurveyFlagRenderState> {
    /**
     * Every vertex uses UV (0, 0), so one texel of this texture is sampled and the colour comes
     * from the vertex colour.
     */
    private static final Identifier TEXTURE = GroundworksBulldozerMod.id("textures/entity/light_glow.png");

    public SurveyFlagRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public SurveyFlagRenderState createRenderState() {
        return new SurveyFlagRenderState();
    }

    @Override
    public void extractRenderState(SurveyFlagEntity entity, SurveyFlagRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.green = entity.isGreen();
        state.yaw = entity.getYRot();
        // Adds the partial tick, so age grows smoothly between ticks.
        state.age = entity.tickCount + partialTick;
    }

    @Override
    public void submit(SurveyFlagRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        // Turns the flat quads to the flag's yaw; the negation matches the yaw sign the renderer
        // uses.
        poseStack.rotateDegrees(Axis.YP, -state.yaw);
        // Opaque ARGB: green or red cloth.
        int cloth = state.green ? 0xFF22CC22 : 0xFFDD2222;
        collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(TEXTURE), (pose, vc) -> {
            // Pole 0.06 wide and 1.5 tall, the same height as the flag entity's box.
            quad(vc, pose, -0.03F, 0.0F, 0.03F, 1.5F, 0xFFEEEEEE);
            // The cloth starts at the pole's right edge and spans y 1.1 to 1.45, just under the
            // pole top.
            quad(vc, pose, 0.03F, 1.1F, 0.5F, 1.45F, cloth);
        });
        // Pops the pose pushed above, so the yaw does not reach later draws.
        poseStack.popPose();
    }

    /** One upright quad from (x0, y0) to (x1, y1) in the flag's plane. */
    private static void quad(VertexConsumer vc, PoseStack.Pose pose, float x0, float y0, float x1, float y1, int argb) {
        // Corners go around the rectangle in order: bottom left, bottom right, top right, top
        // left.
        vertex(vc, pose, x0, y0, argb);
        vertex(vc, pose, x1, y0, argb);
        vertex(vc, pose, x1, y1, argb);
        vertex(vc, pose, x0, y1, argb);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, int argb) {
        // The normal faces +Z in the flag's plane, and lighting is full bright, so the flag looks
        // the same by day and night.
        vc.addVertex(pose, x, y, 0.0F).setColor(argb).setUv(0.0F, 0.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(BulldozerLightGlow.FULL_BRIGHT).setNormal(pose, 0.0F, 0.0F, 1.0F);
    }
}
