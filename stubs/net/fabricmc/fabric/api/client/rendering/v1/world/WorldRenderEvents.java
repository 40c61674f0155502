// Stand-in for Fabric API's WorldRenderEvents, which can't be had here.
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {

    public static final Event<AfterEntities> AFTER_ENTITIES = new Event<>(listeners -> context ->
            listeners.forEach(listener -> listener.afterEntities(context)));

    private WorldRenderEvents() {
    }

    @FunctionalInterface
    public interface AfterEntities {
        void afterEntities(WorldRenderContext context);
    }
}
