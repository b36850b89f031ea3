/*
 * Draws one carried material as a heap on the blade: a 20×20 grid of sloped cells that fills only
 * this material's slice of the blade width. Slices run dirt, sand, gravel, cobblestone from left
 * to right. Each frame, setupAnim poses the arm and blade, scales the heap by the fill, and
 * rebuilds the grid in the same list the heap part was built from, but only when the slice moves.
 * heightAt gives the height of each grid point and face turns four corners into a textured quad.
 */
package com.brileria.groundworksbulldozer.client.model;

import com.brileria.groundworksbulldozer.client.render.BulldozerRenderState;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;

/**
 * The heap of one carried material on the bulldozer blade, drawn as its share of the blade's width.
 */
public class SpoilHeapModel extends EntityModel<BulldozerRenderState> {

    private static final int SEGMENTS = 20;

    private final ModelPart arms;
    private final ModelPart blade;
    private final ModelPart moldboard;
    private final ModelPart heap;
    /**
     * The list create handed to the heap part. setupAnim clears and refills it in place rather
     * than replacing it.
     */
    private final List<ModelPart.Cube> surface;
    private final float armScale;
    private final int materialId;
    private final float span;
    private final float height;
    private final float depth;
    /**
     * Starts at the slice create builds (start 0, share 1), so a heap that is all one material is
     * never rebuilt.
     */
    private float lastStart = 0.0F;
    private float lastShare = 1.0F;

    private SpoilHeapModel(Geometry geometry, float armScale, int materialId, float span, float height, float depth) {
        super(geometry.root());
        this.surface = geometry.surface();
        this.height = height;
        this.depth = depth;
        this.arms = geometry.root().getChild("arms");
        this.blade = arms.getChild("blade");
        this.moldboard = blade.getChild("moldboard");
        this.heap = moldboard.getChild("heap");
        this.armScale = armScale;
        this.materialId = materialId;
        this.span = span;
    }

    /**
     * The last three values must equal create's width, height and depth, so rebuilt surfaces match
     * the initial geometry.
     */
    public static SpoilHeapModel heavy(int materialId) {
        return new SpoilHeapModel(create(10.0F, -6.0F, 56.0F, 18.0F, 6.0F, 96.0F, 28.0F, 72.0F),
                0.38F, materialId, 96.0F, 28.0F, 72.0F);
    }

    public static SpoilHeapModel standard(int materialId) {
        return new SpoilHeapModel(create(15.0F, 0.0F, 34.0F, 8.0F, 4.0F, 48.0F, 20.0F, 48.0F),
                0.45F, materialId, 48.0F, 20.0F, 48.0F);
    }

    /**
     * Unknown ids fall back to dirt, as in setupAnim's switches.
     */
    public static Identifier texture(int materialId) {
        String block = switch (materialId) {
            case 2 -> "sand";
            case 3 -> "gravel";
            case 4 -> "cobblestone";
            default -> "dirt";
        };
        return Identifier.withDefaultNamespace("textures/block/" + block + ".png");
    }

    @Override
    public void setupAnim(BulldozerRenderState state) {
        super.setupAnim(state);
        float armAngle = state.bladeHeight * armScale;
        arms.xRot = armAngle;
        // Passing the arm angle as the blade's lift makes BladePose undo the arm tilt, so the
        // blade stays level while the arms rise.
        BladePose.apply(blade, moldboard, armAngle, state.bladeAngle, state.bladeYaw, span * 0.5F);

        // The heap is hidden when nothing is carried, even if fillRatio is positive.
        float fill = state.carriedUnits <= 0 ? 0.0F : Math.clamp(state.fillRatio, 0.0F, 1.0F);
        // Cube root so the heap's volume grows in proportion to the fill.
        float scale = (float) Math.cbrt(fill);
        int total = state.carriedDirt + state.carriedSand + state.carriedGravel + state.carriedCobblestone;
        int units = switch (materialId) {
            case 2 -> state.carriedSand;
            case 3 -> state.carriedGravel;
            case 4 -> state.carriedCobblestone;
            default -> state.carriedDirt;
        };
        // Units of the materials that sit to the left in slice order.
        int before = switch (materialId) {
            case 2 -> state.carriedDirt;
            case 3 -> state.carriedDirt + state.carriedSand;
            case 4 -> state.carriedDirt + state.carriedSand + state.carriedGravel;
            default -> 0;
        };
        float share = total > 0 ? (float) units / total : 0.0F;
        heap.visible = scale > 0.0F && units > 0;
        // Example: dirt 2, sand 1, gravel 1, total 4. Sand gets start 0.5 and share 0.25, so it
        // spans width×0 to width×0.25 from the centre.
        float start = total > 0 ? (float) before / total : 0.0F;
        // Hidden heaps skip the rebuild, so the cache keeps the last visible slice.
        if (heap.visible && (start != lastStart || share != lastShare)) {
            surface.clear();
            surface.addAll(createSurface(span, height, depth, start, share));
            lastStart = start;
            lastShare = share;
        }
        heap.xScale = scale;
        heap.yScale = scale;
        heap.zScale = scale;
        // Shift the heap sideways along with the blade yaw.
        float yawRatio = state.bladeYaw / 30.0F;
        // At 30 degrees of yaw the shift is 6% of the span, for example 5.76 for the heavy blade.
        heap.x = yawRatio * (span * 0.06F);
    }

    /**
     * Cells cover the x range from width×(start−0.5) to width×(start+share−0.5), and z from 0 to
     * depth. Heights are negated because −y is up in model space.
     */
    private static List<ModelPart.Cube> createSurface(float width, float height, float depth, float start, float share) {
        List<ModelPart.Cube> surface = new ArrayList<>();
        for (int x = 0; x < SEGMENTS; x++) {
            for (int z = 0; z < SEGMENTS; z++) {
                float x0 = width * (start + share * x / SEGMENTS - 0.5F);
                float x1 = width * (start + share * (x + 1) / SEGMENTS - 0.5F);
                float z0 = depth * z / SEGMENTS;
                float z1 = depth * (z + 1) / SEGMENTS;
                float h00 = heightAt(x0, z0, width, height, depth);
                float h10 = heightAt(x1, z0, width, height, depth);
                float h01 = heightAt(x0, z1, width, height, depth);
                float h11 = heightAt(x1, z1, width, height, depth);
                float peak = Math.max(Math.max(h00, h10), Math.max(h01, h11));
                // Cells whose highest corner is below 0.35 are dropped, which trims the thin rim.
                if (peak < 0.35F) continue;
                // There is one direction per custom face, so the cube's polygon slots line up with
                // the faces written below.
                EnumSet<Direction> sides = EnumSet.of(Direction.UP, Direction.DOWN);
                List<ModelPart.Polygon> faces = new ArrayList<>();
                // Sloped top from the corner heights and a flat bottom.
                faces.add(face(1, x0, -h00, z0, x1, -h10, z0, x1, -h11, z1, x0, -h01, z1));
                faces.add(face(1, x0, 0, z1, x1, 0, z1, x1, 0, z0, x0, 0, z0));
                // Front wall only on the first row, where the heap is tall enough to show it.
                if (z == 0 && peak > 1.0F) {
                    sides.add(Direction.NORTH);
                    faces.add(face(2, x0, 0, z0, x1, 0, z0, x1, -h10, z0, x0, -h00, z0));
                }
                // The cube's box always spans the full heap height. Its own faces are then
                // replaced by the sloped ones.
                ModelPart.Cube cell = new ModelPart.Cube(0, 0, x0, -height, z0,
                        x1 - x0, height, z1 - z0, 0, 0, 0, false, 16, 16, sides);
                for (int face = 0; face < faces.size(); face++) {
                    cell.polygons[face] = faces.get(face);
                }
                surface.add(cell);
            }
        }
        return surface;
    }

    private static Geometry create(float armY, float armZ, float bladeZ, float edgeY, float spoilZ,
                                   float width, float height, float depth) {
        // The initial surface covers the whole width, matching the lastStart and lastShare
        // defaults.
        List<ModelPart.Cube> surface = createSurface(width, height, depth, 0.0F, 1.0F);
        ModelPart heap = new ModelPart(surface, Map.of());
        heap.setPos(0, edgeY, spoilZ);
        // Each part's current placement is stored as its initial pose. The moldboard stays at its
        // parent's origin until BladePose shifts it.
        heap.setInitialPose(heap.storePose());
        ModelPart moldboard = new ModelPart(List.of(), Map.of("heap", heap));
        moldboard.setInitialPose(moldboard.storePose());
        ModelPart blade = new ModelPart(List.of(), Map.of("moldboard", moldboard));
        blade.setPos(0, 0, bladeZ);
        blade.setInitialPose(blade.storePose());
        ModelPart arms = new ModelPart(List.of(), Map.of("blade", blade));
        arms.setPos(0, armY, armZ);
        arms.setInitialPose(arms.storePose());
        return new Geometry(new ModelPart(List.of(), Map.of("arms", arms)), surface);
    }

    /**
     * Keeps the surface list together with the root, so the constructor can reach the same list
     * the heap part holds.
     */
    private record Geometry(ModelPart root, List<ModelPart.Cube> surface) {}

    /**
     * Heap height at a point: rounded across the width, tapering off behind the blade, with a slight
     * ripple on top.
     */
    private static float heightAt(float x, float z, float width, float height, float depth) {
        // x is already centred, so side runs from −1 to 1 across the full width. Points at 97% of
        // the half-width or beyond are flat.
        float side = 2.0F * x / width;
        float along = z / Math.max(1.0F, depth);
        float sideAbs = Math.abs(side);
        if (sideAbs >= 0.97F || along >= 0.96F) return 0.0F;

        // Nearly full height close to the blade, then a tapering tail.
        float zProfile;
        if (along < 0.10F) {
            zProfile = 0.92F + 0.08F * (along / 0.10F);
        } else {
            // Example: along 0.53 gives t 0.5, and 0.5 raised to 1.45 is about 0.37 of full
            // height.
            float t = (along - 0.10F) / 0.86F;
            zProfile = t >= 1.0F ? 0.0F : (float) Math.pow(1.0F - t, 1.45F);
        }
        if (zProfile <= 0.0F) return 0.0F;
        // Ramps from 0 at |side| 0.97 up to 1 at |side| 0.82, so the sides fade out rather than
        // stop sharply.
        float edgeFactor = Math.clamp((0.97F - sideAbs) / 0.15F, 0.0F, 1.0F);
        float xProfile = (float) Math.pow(Math.max(0.0F, 1.0F - sideAbs * sideAbs), 0.55F) * edgeFactor;
        // The ripple changes height by at most ±5%. The final clamp keeps the result within 0 and
        // height.
        float earthRoll = 1.0F + 0.030F * (float) Math.cos(along * 3.14159F * 2.0F)
                + 0.020F * (float) Math.sin(side * 3.14159F * 2.0F);
        float h = height * zProfile * xProfile * earthRoll;
        return Math.min(height, Math.max(0.0F, h));
    }

    /**
     * Builds a quad from four corner points, with UVs projected along the given axis.
     */
    private static ModelPart.Polygon face(int projectionAxis, float... p) {
        // The normal is the cross product of the edges from corner 0 to corners 1 and 2, so corner
        // order decides which way it faces.
        Vector3f a = new Vector3f(p[3] - p[0], p[4] - p[1], p[5] - p[2]);
        Vector3f b = new Vector3f(p[6] - p[0], p[7] - p[1], p[8] - p[2]);
        Vector3f normal = a.cross(b);
        // Degenerate quad: fall back to an upward normal.
        if (normal.lengthSquared() > 1.0E-10F) normal.normalize(); else normal.set(0, -1, 0);
        ModelPart.Vertex[] vertices = new ModelPart.Vertex[4];
        for (int i = 0; i < 4; i++) {
            int j = i * 3;
            // Axis 1 maps x and z to u and v (top and bottom faces), axis 2 maps x and y (front
            // wall), and axis 0 maps z and y. Positions are scaled by 1/16.
            float u = projectionAxis == 0 ? p[j + 2] / 16.0F : p[j] / 16.0F;
            float v = projectionAxis == 1 ? p[j + 2] / 16.0F : p[j + 1] / 16.0F;
            vertices[i] = new ModelPart.Vertex(p[j], p[j + 1], p[j + 2], u, v);
        }
        return new ModelPart.Polygon(vertices, normal);
    }
}
