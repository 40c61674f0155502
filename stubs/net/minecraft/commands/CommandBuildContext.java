// Stand-in for Minecraft 1.21.11's CommandBuildContext, which can't be had here.
package net.minecraft.commands;

public interface CommandBuildContext {
}
