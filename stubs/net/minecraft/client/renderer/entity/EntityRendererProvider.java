// Stand-in for the game (Minecraft): makes an entity renderer from the client's context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.LayerDefinitions;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What renderers are made with: access to the baked model layers. */
    class Context {
        public ModelPart bakeLayer(ModelLayerLocation location) {
            return LayerDefinitions.bake(location);
        }
    }
}
