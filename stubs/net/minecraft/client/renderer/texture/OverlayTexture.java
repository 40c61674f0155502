// Stand-in for Minecraft 1.21.11's OverlayTexture, which can't be had here.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {

    /** No hurt tint and no white flash. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
