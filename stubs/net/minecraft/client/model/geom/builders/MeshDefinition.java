// Stand-in for the game (Minecraft): the description of a whole model, starting at its root part.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.PartPose;

public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(CubeListBuilder.create(), PartPose.offset(0, 0, 0));

    public PartDefinition getRoot() {
        return root;
    }
}
