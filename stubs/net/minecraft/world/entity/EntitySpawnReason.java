// Stand-in for the game (Minecraft): why an entity was created.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    COMMAND, SPAWN_ITEM_USE
}
