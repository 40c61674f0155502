package online.quanetix.cinemaclient;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client entrypoint: loads the settings and libVLC, and joins the mod to the game.
 */
public final class CinemaClient implements ClientModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("cinemaclient");

    private CinemaConfig config;

    @Override
    public void onInitializeClient() {
        config = CinemaConfig.load();
        VlcRuntime.start(config);
    }
}
