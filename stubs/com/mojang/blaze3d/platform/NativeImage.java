// Stand-in for Minecraft 1.21.11's NativeImage, which can't be had here: RGBA pixels in native memory.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.lwjgl.system.MemoryUtil;

public final class NativeImage implements AutoCloseable {

    private final int width;
    private final int height;
    private long pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        // Minecraft's NativeImage throws IllegalArgumentException for a width or height that is
        // not above zero, but this stub does not check the size.
        long size = (long) width * height * 4;
        this.pixels = useCalloc ? MemoryUtil.nmemCalloc(1, size) : MemoryUtil.nmemAlloc(size);
    }

    /** Decodes a PNG into native memory, four bytes a pixel in R, G, B, A order. */
    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage picture = ImageIO.read(in);
        if (picture == null) {
            throw new IOException("not an image");
        }
        NativeImage image = new NativeImage(picture.getWidth(), picture.getHeight(), false);
        ByteBuffer bytes = MemoryUtil.memByteBuffer(image.pixels, image.width * image.height * 4);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = picture.getRGB(x, y);
                int at = (y * image.width + x) * 4;
                bytes.put(at, (byte) (argb >> 16)).put(at + 1, (byte) (argb >> 8))
                        .put(at + 2, (byte) argb).put(at + 3, (byte) (argb >>> 24));
            }
        }
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getPointer() {
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != 0L) {
            MemoryUtil.nmemFree(pixels);
        }
        pixels = 0L;
    }
}
