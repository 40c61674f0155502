// Stand-in for Minecraft 1.21.11's AbstractTexture, which can't be had here.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {

    /**
     * Frees nothing, unlike the game, which releases the GPU texture.
     */
    @Override
    public void close() {
    }
}
