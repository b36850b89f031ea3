// Stand-in for the game (Minecraft): the server's world, which finds entities by UUID and counts particles.
package net.minecraft.server.level;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final Map<String, Integer> particles = new TreeMap<>();

    public Entity getEntity(UUID uuid) {
        for (Entity entity : getAllEntities()) if (entity.getUUID().equals(uuid)) return entity;
        return null;
    }

    public int sendParticles(ParticleOptions type, double x, double y, double z, int count,
                             double dx, double dy, double dz, double speed) {
        particles.merge(type.getType().toString(), count, Integer::sum);
        return count;
    }

    /** Particles sent so far, counted by type. */
    public Map<String, Integer> particles() {
        return particles;
    }
}
