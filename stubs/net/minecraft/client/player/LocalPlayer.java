// Stand-in for Minecraft 1.21.11's LocalPlayer, which can't be had here: where its eyes are.
package net.minecraft.client.player;

import net.minecraft.world.phys.Vec3;

public class LocalPlayer {

    private final Vec3 eyePosition;

    public LocalPlayer(Vec3 eyePosition) {
        this.eyePosition = eyePosition;
    }

    public Vec3 getEyePosition() {
        // Fixed at construction, unlike the game, where it follows the moving player.
        return eyePosition;
    }
}
