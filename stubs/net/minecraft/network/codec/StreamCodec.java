// Stand-in for Minecraft 1.21.11's StreamCodec, which can't be had here.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {

    V decode(B buffer);

    void encode(B buffer, V value);
}
