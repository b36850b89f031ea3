/*
 * Builds and draws the bulldozer's carried spoil heap as custom geometry. copyLoad runs while
 * render state is extracted and turns the entity's load into per-material counts and a fill ratio.
 * submit rebuilds a GranularComposition from those counts, moves the pose stack from the body
 * origin onto the blade, and then submits one geometry pass per material present. Every pass walks
 * the same 10×8 height-field grid, and each cell is drawn only in the pass whose material the
 * composition samples for that cell, using a fixed seed.
 */
package com.brileria.groundworksbulldozer.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.brileria.groundworks.api.material.GranularComposition;
import com.brileria.groundworksbulldozer.client.model.SpoilHeapModel;
import com.brileria.groundworksbulldozer.entity.GroundworksBulldozerEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renderer of the phased spoil heap: a physical grid of 10×8 segments, UVs continuous over the
 * whole heap, each quad textured from the GranularComposition plan with a fixed sampling seed.
 */
public final class SpoilBands {
    private SpoilBands() {
    }

    public static void copyLoad(GroundworksBulldozerEntity entity, BulldozerRenderState state) {
        state.carriedMaterialId = entity.getCarriedMaterialId();
        state.carriedUnits = entity.getCarriedUnits();
        state.carriedDirt = entity.getCarriedDirt();
        state.carriedSand = entity.getCarriedSand();
        state.carriedGravel = entity.getCarriedGravel();
        state.carriedCobblestone = entity.getCarriedCobblestone();
        int parts = state.carriedDirt + state.carriedSand + state.carriedGravel + state.carriedCobblestone;
        // With no per-material split but a nonzero load, everything goes to the carried material
        // id: 5 units with id 3 become 5 gravel, and ids other than 2, 3 or 4 become dirt.
        if (parts <= 0 && state.carriedUnits > 0) {
            if (state.carriedMaterialId == 2) state.carriedSand = state.carriedUnits;
            else if (state.carriedMaterialId == 3) state.carriedGravel = state.carriedUnits;
            else if (state.carriedMaterialId == 4) state.carriedCobblestone = state.carriedUnits;
            else state.carriedDirt = state.carriedUnits;
        }
        state.fillRatio = (float) entity.getCarriedUnits() / entity.getMaxBladeCapacity();
    }

    /** The heap models are skipped; delegates to the variant with the procedural grid. */
    public static void submit(SpoilHeapModel dirt, SpoilHeapModel sand, SpoilHeapModel gravel, SpoilHeapModel cobble,
                              BulldozerRenderState state, PoseStack stack, SubmitNodeCollector collector) {
        submit(state, stack, collector, state instanceof HeavyBulldozerRenderState);
    }

    public static void submit(BulldozerRenderState state, PoseStack stack, SubmitNodeCollector collector, boolean heavy) {
        // An empty blade draws nothing and leaves the pose stack untouched.
        if (state.carriedUnits <= 0 || state.fillRatio <= 0f) {
            return;
        }
        GranularComposition comp = new GranularComposition();
        if (state.carriedDirt > 0) comp.add(1, state.carriedDirt);
        if (state.carriedSand > 0) comp.add(2, state.carriedSand);
        if (state.carriedGravel > 0) comp.add(3, state.carriedGravel);
        if (state.carriedCobblestone > 0) comp.add(4, state.carriedCobblestone);
        // If all four counts were zero, the carried id (or 1 when none is set) receives the whole
        // load, so the composition is never empty below.
        if (comp.isEmpty()) {
            int dominant = state.carriedMaterialId > 0 ? state.carriedMaterialId : 1;
            comp.add(dominant, state.carriedUnits);
        }
        // The heap grows in three fixed steps rather than smoothly; on a heavy blade a fill of 0.5
        // gives a height of 28 * 0.70 = 19.6 px and a depth of 56 * 0.75 = 42 px.
        float fill = Math.clamp(state.fillRatio, 0f, 1f);
        float armScale = heavy ? 0.38f : 0.45f;
        // Blade height times a per-size factor is used directly as the lift angle in radians.
        float tiltRad = state.bladeHeight * armScale;
        float armY = heavy ? 10f : 15f;
        float armZ = heavy ? -6f : 0f;
        float bladeZ = heavy ? 56f : 34f;
        float bladeDropY = heavy ? 18f : 8f;
        float spoilZ = heavy ? 6f : 4f;
        float bladeHalf = heavy ? 48f : 24f;
        float width = heavy ? 96f : 48f;
        float fullHeight = heavy ? 28f : 20f;
        float fullDepth = heavy ? 56f : 36f;
        
        float height, depth;
        if (fill < 0.35f) {
            height = fullHeight * 0.40f;
            depth = fullDepth * 0.45f;
        } else if (fill < 0.70f) {
            height = fullHeight * 0.70f;
            depth = fullDepth * 0.75f;
        } else {
            height = fullHeight * 1.0f;
            depth = fullDepth * 1.0f;
        }

        // Walks the blade's hierarchy: the arm pivot, the lift tilt, forward to the blade, then
        // the yaw and angle about the blade edge.
        stack.pushPose();
        stack.translate(0f, armY / 16f, armZ / 16f);
        stack.rotateDegrees(Axis.XP, (float) Math.toDegrees(tiltRad));
        stack.translate(0f, 0f, bladeZ / 16f);
        // Yaw swings the blade about its end on the yaw's side; for example, a heavy blade with
        // positive yaw pivots at +48 px, and zero yaw pivots at the centre.
        float pivotX = state.bladeYaw == 0f ? 0f : Math.copySign(bladeHalf, state.bladeYaw);
        stack.translate(pivotX / 16f, 0f, 0f);
        // The quaternion first undoes the arm tilt, then adds blade yaw and blade angle; it is
        // split into ZYX Euler angles and applied to the stack as Z, then Y, then X, so the stack
        // gets the same net rotation.
        Vector3f euler = new Quaternionf()
            .rotationX(-tiltRad)
            .rotateY((float) Math.toRadians(state.bladeYaw))
            .rotateX((float) Math.toRadians(state.bladeAngle))
            .getEulerAnglesZYX(new Vector3f());
        stack.rotateDegrees(Axis.ZP, (float) Math.toDegrees(euler.z));
        stack.rotateDegrees(Axis.YP, (float) Math.toDegrees(euler.y));
        stack.rotateDegrees(Axis.XP, (float) Math.toDegrees(euler.x));
        stack.translate(-pivotX / 16f, 0f, 0f);
        // Moves down to the blade's lower edge and a little forward so the heap rests against the
        // blade face.
        stack.translate(0f, bladeDropY / 16f, spoilZ / 16f);

        // counts is indexed by material id, so the loop starts at 1, and only materials with units
        // get a submission with their own texture.
        int[] counts = comp.toArray();
        for (int material = 1; material < counts.length; material++) {
            if (counts[material] > 0) {
                Identifier texture = SpoilHeapModel.texture(material);
                // A final copy of the loop variable is needed for the lambda, which runs when the
                // collector draws, after this method and popPose have returned.
                final int selectedMaterial = material;
                collector.submitCustomGeometry(
                    stack,
                    RenderTypes.entityCutout(texture),
                    (pose, consumer) -> emitMeshForMaterial(consumer, pose, comp, selectedMaterial, width, height, depth, state.bladeYaw, state.lightCoords)
                );
            }
        }
        stack.popPose();
    }

    private static void emitMeshForMaterial(
        VertexConsumer consumer,
        PoseStack.Pose pose,
        GranularComposition comp,
        int selectedMaterial,
        float widthPx,
        float headHeightPx,
        float depthPx,
        float bladeYaw,
        int light
    ) {
        float xSegments = 10f;
        float zSegments = 8f;
        long baseSeed = 4779810469970926149L;
        // profileTx shifts the whole heap sideways by up to 8% of its width with blade yaw; a
        // heavy blade at 15 degrees gives 0.5 * 96 * 0.08 = 3.84 px.
        float halfWidth = widthPx * 0.5f;
        float yaw01 = Math.clamp(bladeYaw / 30f, -1f, 1f);
        float profileTx = yaw01 * (widthPx * 0.08f);
        // Heights are kept at the 11×9 grid corners so neighbouring cells share edge heights and
        // the surface has no seams.
        float[][] heights = new float[11][9];
        for (int x = 0; x <= xSegments; x++) {
            float u = x / xSegments;
            float side = (u - 0.5f) * 2f;
            float sideAbs = Math.abs(side);
            // A dome across the width multiplied by an edge fade: the value is 0 for |side| of 0.98
            // or more and fully on at 0.83 or less, so x=0 and x=10 get 0 while the centre gets 1.
            float massWidth = (float) Math.pow(Math.max(0f, 1f - sideAbs * sideAbs), 0.55f) * Math.clamp((0.98f - sideAbs) / 0.15f, 0f, 1f);
            for (int z = 0; z <= zSegments; z++) {
                float dist = z / zSegments;
                float distProfile;
                // Along the depth the front tenth rises from 0.9 to 1, then falls as (1 - t)^1.4;
                // z=0 gives 0.9 and z=8 gives 0.
                if (dist < 0.1f) {
                    distProfile = 0.9f + 0.1f * (dist / 0.1f);
                } else {
                    float decayUnit = (dist - 0.1f) / 0.9f;
                    distProfile = decayUnit >= 1f ? 0f : (float) Math.pow(1f - decayUnit, 1.4f);
                }
                heights[x][z] = headHeightPx * distProfile * massWidth;
            }
        }
        for (int x = 0; x < 10; x++) {
            float x0px = -halfWidth + (x / xSegments) * widthPx + profileTx;
            float x1px = -halfWidth + ((x + 1) / xSegments) * widthPx + profileTx;
            float x0 = x0px / 16f;
            float x1 = x1px / 16f;
            for (int z = 0; z < 8; z++) {
                // Every pass calls this with the same seed and cell, so as long as the sampler
                // returns the same answer for the same arguments, each cell is drawn by exactly
                // one material pass.
                int materialAtCell = comp.sampleVisualMaterial(baseSeed, x, z, 0);
                if (materialAtCell == selectedMaterial) {
                    float z0 = (z / zSegments) * (depthPx / 16f);
                    float z1 = ((z + 1) / zSegments) * (depthPx / 16f);
                    // Y is negated because the pose is flipped, so taller heights rise upward in
                    // the world.
                    float y00 = -heights[x][z] / 16f;
                    float y10 = -heights[x + 1][z] / 16f;
                    float y11 = -heights[x + 1][z + 1] / 16f;
                    float y01 = -heights[x][z + 1] / 16f;
                    // UVs run continuously over the whole heap (u = x/10, v = z/8) rather than
                    // repeating per cell, so one texture stretches across the mound.
                    float u0 = x / xSegments;
                    float u1 = (x + 1) / xSegments;
                    float v0 = z / zSegments;
                    float v1 = (z + 1) / zSegments;
                    emitQuad(consumer, pose, x0, y00, z0, x1, y10, z0, x1, y11, z1, x0, y01, z1, 0f, -1f, 0f, u0, v0, u1, v0, u1, v1, u0, v1, light);
                    // Side walls are added only on the grid's outer cells; each runs from y=0 up
                    // to the surface edge and faces outward.
                    if (z == 0) {
                        emitQuad(consumer, pose, x0, 0f, z0, x1, 0f, z0, x1, y10, z0, x0, y00, z0, 0f, 0f, -1f, u0, 1f, u1, 1f, u1, 0f, u0, 0f, light);
                    }
                    if (z == 7) {
                        emitQuad(consumer, pose, x0, y01, z1, x1, y11, z1, x1, 0f, z1, x0, 0f, z1, 0f, 0f, 1f, u0, 0f, u1, 0f, u1, 1f, u0, 1f, light);
                    }
                    if (x == 0) {
                        emitQuad(consumer, pose, x0, 0f, z0, x0, y00, z0, x0, y01, z1, x0, 0f, z1, -1f, 0f, 0f, v0, 1f, v0, 0f, v1, 0f, v1, 1f, light);
                    }
                    if (x == 9) {
                        emitQuad(consumer, pose, x1, 0f, z1, x1, y11, z1, x1, y10, z0, x1, 0f, z0, 1f, 0f, 0f, v1, 1f, v1, 0f, v0, 0f, v0, 1f, light);
                    }
                }
            }
        }
    }
    /**
     * Emits four vertices in the given order with one shared normal; callers choose the winding
     * that matches that normal.
     */
    private static void emitQuad(VertexConsumer consumer, PoseStack.Pose pose,
        float x0, float y0, float z0,
        float x1, float y1, float z1,
        float x2, float y2, float z2,
        float x3, float y3, float z3,
        float nx, float ny, float nz,
        float u0, float v0,
        float u1, float v1,
        float u2, float v2,
        float u3, float v3,
        int light
    ) {
        emitVertex(consumer, pose, x0, y0, z0, nx, ny, nz, u0, v0, light);
        emitVertex(consumer, pose, x1, y1, z1, nx, ny, nz, u1, v1, light);
        emitVertex(consumer, pose, x2, y2, z2, nx, ny, nz, u2, v2, light);
        emitVertex(consumer, pose, x3, y3, z3, nx, ny, nz, u3, v3, light);
    }

    private static void emitVertex(
        VertexConsumer consumer,
        PoseStack.Pose pose,
        float x,
        float y,
        float z,
        float nx,
        float ny,
        float nz,
        float u,
        float v,
        int packedLight
    ) {
        // Vertices are full white and opaque with no overlay, so only the texture and packed light
        // set the colour; the normal is transformed by the pose.
        consumer.addVertex(pose, x, y, z)
            .setColor(255, 255, 255, 255)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(packedLight)
            .setNormal(pose, nx, ny, nz);
    }
}
