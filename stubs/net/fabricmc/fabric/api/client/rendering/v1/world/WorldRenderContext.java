// Stand-in for Fabric API's WorldRenderContext, which can't be had here.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.LevelRenderState;

public interface WorldRenderContext {

    SubmitNodeCollector commandQueue();

    PoseStack matrices();

    LevelRenderState worldState();
}
