// Stand-in for Minecraft 1.21.11's SoundSource, which can't be had here.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER
}
