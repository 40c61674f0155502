/*
 * Starts the libVLC runtime from a config whose vlcPath is Debian's libVLC directory and expects
 * it to become available, using the failure text as the assertion message, then shuts it down.
 * Without libVLC installed, libvlcDirectory fails first with an AssertionError naming the
 * packages.
 */
package online.quanetix.cinemaclient;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VlcRuntimeTest {

    @Test
    void vlcPathAtDebiansLibvlcLoadsIt(@TempDir Path gameDir) throws IOException {
        new FabricLoader(gameDir);
        CinemaConfig config = new CinemaConfig();
        config.vlcPath = StandInGame.libvlcDirectory().toString();

        VlcRuntime.start(config);

        assertTrue(VlcRuntime.available(), VlcRuntime.failure());
        VlcRuntime.shutdown();
    }
}
