// Stand-in for the game (Minecraft): a player's abilities.
package net.minecraft.world.entity.player;

public class Abilities {
    /** Creative mode: placed items are not used up. */
    public boolean instabuild;
}
