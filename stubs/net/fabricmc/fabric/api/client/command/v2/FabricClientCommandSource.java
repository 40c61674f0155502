// Stand-in for Fabric API's FabricClientCommandSource, which can't be had here.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.network.chat.Component;

public interface FabricClientCommandSource {
    void sendFeedback(Component message);
}
