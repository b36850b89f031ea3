// Stand-in for the game (Minecraft): what a particle effect is, as sent to the level.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
