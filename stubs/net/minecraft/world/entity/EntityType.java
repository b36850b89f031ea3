// Stand-in for the game (Minecraft): a kind of entity, its size and the factory that makes it.
package net.minecraft.world.entity;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;
    private final Identifier id;

    private EntityType(EntityFactory<T> factory, EntityDimensions dimensions, Identifier id) {
        this.factory = factory;
        this.dimensions = dimensions;
        this.id = id;
    }

    /** Makes a new entity; the caller adds it to the level. */
    public T create(Level level, EntitySpawnReason reason) {
        // The spawn reason is ignored and a new entity is always returned; the game's create can
        // return null, such as when the type is disabled by feature flags.
        return factory.create(this, level);
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private EntityDimensions dimensions = new EntityDimensions(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        public Builder<T> sized(float width, float height) {
            dimensions = new EntityDimensions(width, height);
            return this;
        }

        public EntityType<T> build(Identifier id) {
            return new EntityType<>(factory, dimensions, id);
        }
    }
}
