// Stand-in for Minecraft 1.21.11's VertexConsumer, which can't be had here.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexConsumer {

    VertexConsumer addVertex(float x, float y, float z);

    /** Places the vertex through the pose's matrix. */
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f placed = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(placed.x, placed.y, placed.z);
    }

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int overlay);

    VertexConsumer setLight(int light);

    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);
}
