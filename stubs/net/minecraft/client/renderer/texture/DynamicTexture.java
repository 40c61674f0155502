// Stand-in for Minecraft 1.21.11's DynamicTexture, which can't be had here: upload() copies the pixels
// to what the stand-in GPU holds.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.util.function.Supplier;

import org.lwjgl.system.MemoryUtil;

public class DynamicTexture extends AbstractTexture {

    private NativeImage pixels;
    private byte[] uploaded;
    private int uploadedWidth;

    /**
     * Ignores the label, which Minecraft's DynamicTexture uses to name its GPU texture.
     */
    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
    }

    public DynamicTexture(String label, int width, int height, boolean useCalloc) {
        this(() -> label, new NativeImage(width, height, useCalloc));
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /**
     * Copies the image's bytes into a heap array instead of sending them to the GPU.
     */
    public void upload() {
        int size = pixels.getWidth() * pixels.getHeight() * 4;
        if (uploaded == null || uploaded.length != size) {
            uploaded = new byte[size];
        }
        MemoryUtil.memByteBuffer(pixels.getPointer(), size).get(uploaded);
        uploadedWidth = pixels.getWidth();
    }

    /** The stand-in GPU's copy: the pixels as last uploaded, or null before the first upload. */
    public BufferedImage uploaded() {
        if (uploaded == null) {
            return null;
        }
        BufferedImage copy = new BufferedImage(uploadedWidth, uploaded.length / 4 / uploadedWidth,
                BufferedImage.TYPE_INT_ARGB);
        for (int at = 0; at < uploaded.length; at += 4) {
            copy.setRGB(at / 4 % uploadedWidth, at / 4 / uploadedWidth, (uploaded[at + 3] & 0xFF) << 24
                    | (uploaded[at] & 0xFF) << 16 | (uploaded[at + 1] & 0xFF) << 8 | uploaded[at + 2] & 0xFF);
        }
        return copy;
    }

    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
        }
        pixels = null;
    }
}
