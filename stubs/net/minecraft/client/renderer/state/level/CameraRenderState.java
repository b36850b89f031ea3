// Stand-in for the game (Minecraft): the camera for one frame.
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
