// Stand-in for Minecraft 1.21.11's RegistryFriendlyByteBuf, which can't be had here.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {

    public RegistryFriendlyByteBuf(byte[] bytes) {
        super(bytes);
    }
}
