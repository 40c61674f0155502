package online.quanetix.cinemaclient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** What the tests share: where Debian keeps libVLC on this machine, whatever its architecture. */
final class StandInGame {

    private StandInGame() {
    }

    static Path libvlcDirectory() throws IOException {
        try (Stream<Path> found = Files.find(Path.of("/usr/lib"), 2,
                (path, attributes) -> path.endsWith("libvlc.so.5"))) {
            return found.findFirst().orElseThrow(() -> new AssertionError(
                    "libVLC is not installed: apt-get install libvlc5 vlc-plugin-base")).getParent();
        }
    }
}
