// Stand-in for the game (Minecraft): a model of baked parts posed from a render state.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public abstract class EntityModel<S> {
    private final ModelPart root;

    protected EntityModel(ModelPart root) {
        this.root = root;
    }

    public ModelPart root() {
        return root;
    }

    /** Puts every part back to its initial pose; models pose from there. */
    public void setupAnim(S state) {
        root.resetPose();
    }
}
