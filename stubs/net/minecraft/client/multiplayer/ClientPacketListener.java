// Stand-in for Minecraft 1.21.11's ClientPacketListener, which can't be had here: the connection.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
