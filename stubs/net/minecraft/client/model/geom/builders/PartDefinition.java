// Stand-in for the game (Minecraft): one node of a model description, with its boxes, pose and children.
package net.minecraft.client.model.geom.builders;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.core.Direction;

public class PartDefinition {
    private final CubeListBuilder cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(CubeListBuilder cubes, PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes, pose);
        children.put(name, child);
        return child;
    }

    ModelPart bake(int textureWidth, int textureHeight) {
        // Every box bakes with no growth, no mirroring and all six faces, since this builder
        // carries none of them; the game's builder can set each one.
        List<ModelPart.Cube> baked = cubes.boxes.stream().map(b -> new ModelPart.Cube(b.u(), b.v(), b.x(), b.y(), b.z(),
                b.width(), b.height(), b.depth(), 0, 0, 0, false, textureWidth, textureHeight,
                EnumSet.allOf(Direction.class))).toList();
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        children.forEach((name, child) -> parts.put(name, child.bake(textureWidth, textureHeight)));
        ModelPart part = new ModelPart(baked, parts);
        part.setInitialPose(pose);
        part.resetPose();
        return part;
    }
}
