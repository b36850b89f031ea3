// Stand-in for the game (Minecraft): takes what renderers submit and records it, so a run can list what was drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.UvMapping;
import org.joml.Vector3f;

public class SubmitNodeCollector {
    /** One submission: its kind, render type, where it was drawn and how many cubes or vertices it holds. */
    public record Submission(String kind, RenderType renderType, Vector3f position, int elements) {
        @Override
        public String toString() {
            return String.format("%s %s %s at (%.2f, %.2f, %.2f), %d elements", kind, renderType.name(),
                    renderType.texture(), position.x, position.y, position.z, elements);
        }
    }

    /** Draws custom vertices with the pose they are placed at. */
    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    private final List<Submission> submissions = new ArrayList<>();

    public List<Submission> submissions() {
        return submissions;
    }

    /**
     * Light, overlay and outline color are ignored, and the model is only recorded with its cube
     * count rather than queued for drawing as in the game.
     */
    public <S> void submitModel(EntityModel<S> model, S state, PoseStack poseStack, RenderType renderType,
                                int light, int overlay, int outlineColor) {
        model.setupAnim(state);
        record("model", model.root(), poseStack, renderType);
    }

    /**
     * The UV mapping, light and overlay are ignored here.
     */
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int light, int overlay,
                                UvMapping uvMapping) {
        record("part", part, poseStack, renderType);
    }

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        int[] vertices = {0};
        VertexConsumer counter = new VertexConsumer() {
            public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { vertices[0]++; return this; }
            public VertexConsumer setColor(int argb) { return this; }
            public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
            public VertexConsumer setUv(float u, float v) { return this; }
            public VertexConsumer setOverlay(int overlay) { return this; }
            public VertexConsumer setLight(int light) { return this; }
            public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return this; }
        };
        // The renderer writes into a counter that drops color, texture, light and normals and only
        // tallies vertices, where the game's collector keeps the geometry to draw.
        renderer.render(poseStack.last(), counter);
        submissions.add(new Submission("geometry", renderType, position(poseStack), vertices[0]));
    }

    private void record(String kind, ModelPart part, PoseStack poseStack, RenderType renderType) {
        int[] cubes = {0};
        part.visit(poseStack, p -> cubes[0] += p.cubes().size());
        submissions.add(new Submission(kind, renderType, position(poseStack), cubes[0]));
    }

    private static Vector3f position(PoseStack poseStack) {
        return poseStack.last().pose().getTranslation(new Vector3f());
    }
}
