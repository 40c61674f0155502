// Stand-in for Minecraft 1.21.11's TextureManager, which can't be had here.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class TextureManager {

    private final Map<Identifier, AbstractTexture> byPath = new ConcurrentHashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture previous = byPath.put(id, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    /**
     * An unregistered id gives null in this stub, unlike Minecraft, which loads and registers it.
     */
    public AbstractTexture getTexture(Identifier id) {
        return byPath.get(id);
    }

    public void release(Identifier id) {
        AbstractTexture texture = byPath.remove(id);
        if (texture != null) {
            texture.close();
        }
    }
}
