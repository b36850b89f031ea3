// Stand-in for the game (Minecraft): a living entity with movement input.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    /** Movement input: forward (+) / back (-) and strafe left (+) / right (-). */
    public float zza;
    public float xxa;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public float maxUpStep() {
        return 0.6F;
    }
}
