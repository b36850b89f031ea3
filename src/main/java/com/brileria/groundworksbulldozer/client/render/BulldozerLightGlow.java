/*
 * Builds small flat glow rectangles that are lit at full brightness, submitted as custom geometry
 * through the submit-node collector with the eyes render type and a dedicated glow texture. The
 * renderer calls emitZGlow with a pose stack already placed in the model's frame, so the centre
 * and size arguments are model-space values. The full-light value and the pass-through UV mapping
 * are shared with the renderer, which uses them when it submits emissive model parts.
 */
package com.brileria.groundworksbulldozer.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.brileria.groundworksbulldozer.GroundworksBulldozerMod;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.resources.Identifier;

/**
 * Fullbright glow quads drawn as custom geometry next to the bulldozer's
 * light parts.
 */
final class BulldozerLightGlow {
    /** Fully self-lit vertex light ({@code 15 << 4 | 15 << 20}). */
    static final int FULL_BRIGHT = 0xF000F0;

    /**
     * Each glow quad maps this texture across its whole face, with corner UVs running from 0 to 1.
     */
    static final Identifier GLOW_TEXTURE =
            GroundworksBulldozerMod.id("textures/entity/light_glow.png");

    /** UV mapping that passes the model part's texture coordinates through unchanged. */
    static final UvMapping IDENTITY_UV = new UvMapping() {
        @Override public float getU(float u) { return u; }
        @Override public float getV(float v) { return v; }
    };

    private BulldozerLightGlow() {}

    /** Double-sided local XY quad centered on ({@code cx}, {@code cy}) at {@code z = cz}. */
    static void emitZGlow(PoseStack poseStack, SubmitNodeCollector collector,
                          float cx, float cy, float cz,
                          float hw, float hh, int argb) {
        // The quad's corners are cx±hw and cy±hh. With hw 0.16 and hh 0.12 it is a 0.32 by 0.24
        // rectangle at depth cz. The four corners are emitted twice, so the rectangle shows from
        // either side.
        collector.submitCustomGeometry(poseStack, RenderTypes.eyes(GLOW_TEXTURE),
                (pose, vc) -> {
                    glowVertex(vc, pose, cx - hw, cy - hh, cz, argb, 0f, 0f);
                    glowVertex(vc, pose, cx - hw, cy + hh, cz, argb, 0f, 1f);
                    glowVertex(vc, pose, cx + hw, cy + hh, cz, argb, 1f, 1f);
                    glowVertex(vc, pose, cx + hw, cy - hh, cz, argb, 1f, 0f);
                    // The second four vertices repeat the same corners in reverse order, which
                    // gives the opposite winding.
                    glowVertex(vc, pose, cx + hw, cy - hh, cz, argb, 1f, 0f);
                    glowVertex(vc, pose, cx + hw, cy + hh, cz, argb, 1f, 1f);
                    glowVertex(vc, pose, cx - hw, cy + hh, cz, argb, 0f, 1f);
                    glowVertex(vc, pose, cx - hw, cy - hh, cz, argb, 0f, 0f);
                });
    }

    private static void glowVertex(VertexConsumer vc, PoseStack.Pose pose,
                                   float x, float y, float z, int argb, float u, float v) {
        // The light is fixed at FULL_BRIGHT and there is no overlay, so world lighting and hurt
        // tint never dim the glow. Both windings share a +Z normal transformed by the pose.
        vc.addVertex(pose, x, y, z).setColor(argb).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT)
                .setNormal(pose, 0f, 0f, 1f);
    }
}
