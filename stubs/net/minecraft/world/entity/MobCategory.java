// Stand-in for the game (Minecraft): the spawn category of an entity kind.
package net.minecraft.world.entity;

public enum MobCategory {
    MISC
}
