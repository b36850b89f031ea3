// Stand-in for the game (Minecraft): a baked model part with its cubes, children and pose.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.Direction;
import org.joml.Vector3f;

public final class ModelPart {
    public float x, y, z, xRot, yRot, zRot;
    public float xScale = 1, yScale = 1, zScale = 1;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new java.util.NoSuchElementException("Can't find part " + name);
        return child;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public PartPose storePose() {
        return PartPose.offsetAndRotation(x, y, z, xRot, yRot, zRot);
    }

    public void setInitialPose(PartPose pose) {
        initialPose = pose;
    }

    /** Puts this part and its children back to their initial poses. */
    public void resetPose() {
        setPos(initialPose.x(), initialPose.y(), initialPose.z());
        xRot = initialPose.xRot();
        yRot = initialPose.yRot();
        zRot = initialPose.zRot();
        xScale = yScale = zScale = 1;
        children.values().forEach(ModelPart::resetPose);
    }

    /** Applies this part's offset (in 1/16 blocks), rotation and scale. */
    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0 || yRot != 0 || zRot != 0) {
            poseStack.mulPose(new org.joml.Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1 || yScale != 1 || zScale != 1) poseStack.scale(xScale, yScale, zScale);
    }

    /** Visits this part and every visible descendant with the pose it is drawn at. */
    public void visit(PoseStack poseStack, Consumer<ModelPart> visitor) {
        if (!visible) return;
        poseStack.pushPose();
        translateAndRotate(poseStack);
        visitor.accept(this);
        for (ModelPart child : children.values()) child.visit(poseStack, visitor);
        poseStack.popPose();
    }

    public List<Cube> cubes() {
        return cubes;
    }

    public record Vertex(float x, float y, float z, float u, float v) {
    }

    public record Polygon(Vertex[] vertices, Vector3f normal) {
    }

    /** A box, in 1/16 blocks; one polygon slot per visible face. */
    public static final class Cube {
        public final Polygon[] polygons;
        public final float minX, minY, minZ, maxX, maxY, maxZ;

        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth,
                    float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight,
                    Set<Direction> visibleFaces) {
            this.minX = x - growX;
            this.minY = y - growY;
            this.minZ = z - growZ;
            this.maxX = x + width + growX;
            this.maxY = y + height + growY;
            this.maxZ = z + depth + growZ;
            // Each polygon slot stays null here, and the texture offset, mirror flag and texture
            // size are ignored; the game fills every slot with a textured face.
            this.polygons = new Polygon[visibleFaces.size()];
        }
    }
}
