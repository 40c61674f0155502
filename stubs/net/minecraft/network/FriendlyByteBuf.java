// Stand-in for Minecraft 1.21.11's FriendlyByteBuf, which can't be had here: a packet's bytes.
package net.minecraft.network;

import java.util.Arrays;

public class FriendlyByteBuf {

    private byte[] bytes;
    private int readerIndex;

    public FriendlyByteBuf(byte[] bytes) {
        this.bytes = bytes;
    }

    public int readableBytes() {
        return bytes.length - readerIndex;
    }

    public FriendlyByteBuf readBytes(byte[] into) {
        System.arraycopy(bytes, readerIndex, into, 0, into.length);
        readerIndex += into.length;
        return this;
    }

    public FriendlyByteBuf writeBytes(byte[] from) {
        int end = bytes.length;
        bytes = Arrays.copyOf(bytes, end + from.length);
        System.arraycopy(from, 0, bytes, end, from.length);
        return this;
    }
}
