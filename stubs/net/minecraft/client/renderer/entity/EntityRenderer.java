// Stand-in for the game (Minecraft): turns an entity into a render state and submits it for drawing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract S createRenderState();

    public void extractRenderState(T entity, S state, float partialTick) {
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTick;
    }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
    }

    /** One frame of the entity: extract its state, then submit it at its position. */
    public void render(T entity, float partialTick, SubmitNodeCollector collector) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        PoseStack poseStack = new PoseStack();
        poseStack.translate((float) state.x, (float) state.y, (float) state.z);
        submit(state, poseStack, collector, new CameraRenderState());
    }
}
