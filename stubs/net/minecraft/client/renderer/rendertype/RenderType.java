// Stand-in for Minecraft 1.21.11's RenderType, which can't be had here: a name and the texture drawn with.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
}
