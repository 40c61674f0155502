/*
 * Checks that CinemaConfig.load writes every setting with its default value on first start. It
 * then checks that, on a later load, a value that fails to parse falls back to its default while
 * the valid keys in the same file are still read.
 */
package online.quanetix.cinemaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CinemaConfigTest {

    @Test
    void firstStartWritesTheDefaultsAndABadValueKeepsItsDefault(@TempDir Path gameDir) throws IOException {
        // The loader is built on the temporary game directory, and the test then looks for the
        // written file under that directory's config folder.
        new FabricLoader(gameDir);
        CinemaConfig.load();

        Properties written = new Properties();
        try (Reader in = Files.newBufferedReader(gameDir.resolve("config/cinemaclient.properties"))) {
            written.load(in);
        }
        // There is one key for each of CinemaConfig's twelve public fields. Doubles go through
        // String.valueOf, so the default 32 is written as 32.0.
        assertEquals(12, written.size());
        assertEquals("", written.getProperty("vlc-path"));
        assertEquals("1000", written.getProperty("network-caching-ms"));
        assertEquals("32.0", written.getProperty("audio-max-distance"));

        // max-width=wide fails Integer.parseInt, so maxWidth keeps 1920 while vlc-path and
        // soft-blocks are still applied.
        Files.writeString(CinemaConfig.path(), "vlc-path=/opt/vlc\nmax-width=wide\nsoft-blocks=40\n");
        CinemaConfig edited = CinemaConfig.load();
        assertEquals("/opt/vlc", edited.vlcPath);
        assertEquals(1920, edited.maxWidth);
        assertEquals(40, edited.softBlocks);
    }
}
