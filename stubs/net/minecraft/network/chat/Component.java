// Stand-in for Minecraft 1.21.11's Component, which can't be had here: plain text.
package net.minecraft.network.chat;

public interface Component {

    String getString();

    static Component literal(String text) {
        return () -> text;
    }
}
