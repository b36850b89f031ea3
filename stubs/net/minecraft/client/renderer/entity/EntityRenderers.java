// Stand-in for the game (Minecraft): the renderer registered for each entity type.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new HashMap<>();
    private static final Map<EntityType<?>, EntityRenderer<?, ?>> RENDERERS = new HashMap<>();

    private EntityRenderers() {
    }

    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /** The entity's renderer, made once; null when none is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> EntityRenderer<T, ?> renderer(T entity) {
        EntityRendererProvider<?> provider = PROVIDERS.get(entity.getType());
        if (provider == null) return null;
        return (EntityRenderer<T, ?>) RENDERERS.computeIfAbsent(entity.getType(),
                type -> provider.create(new EntityRendererProvider.Context()));
    }

    /** Renders one frame of the entity into the collector; false when it has no renderer. */
    public static <T extends Entity> boolean render(T entity, float partialTick, SubmitNodeCollector collector) {
        EntityRenderer<T, ?> renderer = renderer(entity);
        if (renderer == null) return false;
        renderer.render(entity, partialTick, collector);
        return true;
    }
}
