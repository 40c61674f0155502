package online.quanetix.cinemaclient;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Paints one screen's current frame as a camera-relative textured quad. One block of screen is one
 * block-unit on a side, so a 16x9 screen comes out 16 wide.
 */
final class ScreenRenderer {

    private static final int FULL_BRIGHT = 0xF000F0; // full block and sky light, ignoring the world's lighting

    private ScreenRenderer() {
    }

    static void submit(SubmitNodeCollector collector, PoseStack stack, VlcVideoStream video, Vec3 cam) {
        submit(collector, stack, video.screen(), video.textureId(), cam);
    }

    /** Draws the given texture over the screen's face. */
    static void submit(SubmitNodeCollector collector, PoseStack stack, ScreenState screen,
                       Identifier texture, Vec3 cam) {
        double[][] c = screen.corners();
        float[] n = screen.normal();

        stack.pushPose();
        // Corners are absolute block coordinates; shifting by the negated camera position moves
        // them into the camera-relative space the collector draws in. The push/pop pair keeps the
        // shift off the caller's stack.
        stack.translate(-cam.x, -cam.y, -cam.z);

        // The quad is emitted in both windings so the screen stays visible from behind.
        collector.submitCustomGeometry(stack, RenderTypes.entityTranslucentEmissive(texture),
                (pose, out) -> {
                    // UV (0,0) goes on the first corner, which corners() makes top-left, so v
                    // grows downward and the frame shows upright from the front.
                    emit(out, pose, c[0], 0f, 0f, n);
                    emit(out, pose, c[1], 0f, 1f, n);
                    emit(out, pose, c[2], 1f, 1f, n);
                    emit(out, pose, c[3], 1f, 0f, n);

                    // Same four vertices in reverse order form the back face. The normal is not
                    // flipped, which does not matter with full-bright light.
                    emit(out, pose, c[3], 1f, 0f, n);
                    emit(out, pose, c[2], 1f, 1f, n);
                    emit(out, pose, c[1], 0f, 1f, n);
                    emit(out, pose, c[0], 0f, 0f, n);
                });

        stack.popPose();
    }

    private static void emit(VertexConsumer out, PoseStack.Pose pose, double[] corner, float u, float v, float[] n) {
        // Corners are cast to float here, so precision is whatever float keeps of the shifted
        // coordinates.
        out.addVertex(pose, (float) corner[0], (float) corner[1], (float) corner[2])
                .setColor(0xFFFFFFFF)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, n[0], n[1], n[2]);
    }
}
