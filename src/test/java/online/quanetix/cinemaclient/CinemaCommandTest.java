package online.quanetix.cinemaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CinemaCommandTest {

    @Test
    void cinemaShowsLibvlcThenEachScreenWithItsSizeAndRateOrAsIdle(@TempDir Path gameDir) throws IOException {
        StandInGame game = new StandInGame(gameDir);
        assertEquals("libVLC (" + StandInGame.libvlcDirectory() + ")\nNo screens.\n", game.run("/cinema"));

        Path film = StandInGame.picture(gameDir.resolve("film.png"), 0x336699);
        game.run("screen update hall world 0,64,0 15,72,0 SOUTH " + film + " 0 false");
        // lobby is given - as its URL, and the status below expects it to be listed as idle.
        game.run("screen update lobby world 20,64,0 27,67,0 EAST - 0 false");
        game.run("tick 30");

        String status = game.run("/cinema");
        // Blocks 0..15 by 64..72 make a 16 by 9 screen, the same size VlcVideoStreamTest expects
        // to decode at 1494x840 under the default settings.
        assertTrue(Pattern.compile("\nhall: 1494x840, \\d+\\.\\d fps decoded, ").matcher(status).find(), status);
        assertTrue(status.contains("\nlobby: idle\n"), status);
    }
}
