// Stand-in for Minecraft 1.21.11's Options, which can't be had here.
package net.minecraft.client;

import net.minecraft.sounds.SoundSource;

public class Options {

    /** Every volume slider stands where a new game puts it: full. */
    public float getSoundSourceVolume(SoundSource source) {
        // Always full here, unlike the game, which returns the player's own slider setting.
        return 1.0F;
    }
}
