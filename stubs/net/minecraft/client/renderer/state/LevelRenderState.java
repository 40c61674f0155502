// Stand-in for Minecraft 1.21.11's LevelRenderState, which can't be had here.
package net.minecraft.client.renderer.state;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
