// Stand-in for the game (Minecraft): maps a part's texture coordinates.
package net.minecraft.client.renderer.texture;

public interface UvMapping {
    float getU(float u);

    float getV(float v);
}
