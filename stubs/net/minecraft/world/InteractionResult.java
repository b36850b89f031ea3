// Stand-in for the game (Minecraft): the outcome of using an item or interacting with an entity.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, FAIL, PASS
}
