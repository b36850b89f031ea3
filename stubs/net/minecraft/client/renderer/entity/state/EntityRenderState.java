// Stand-in for the game (Minecraft): what a renderer draws of an entity in one frame.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public int lightCoords = 15728880;
    public int outlineColor;
}
