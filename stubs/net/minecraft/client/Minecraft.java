// Stand-in for Minecraft 1.21.11's client, which can't be had here: the state the mod reads, set by the
// stand-in client in package standin.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;

public class Minecraft {

    private static Minecraft instance;

    private final TextureManager textureManager = new TextureManager();

    public final Options options = new Options();

    /** Null until the player is in a world. */
    public volatile LocalPlayer player;

    /** Whether the pause menu is open. */
    public volatile boolean pause;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public boolean isPaused() {
        return pause;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }
}
