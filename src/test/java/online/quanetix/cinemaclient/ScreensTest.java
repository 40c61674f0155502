package online.quanetix.cinemaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Screen packets through the stand-in client, played by real libVLC. */
class ScreensTest {

    private static final int RED = 0xDC1E1E;
    private static final int BLUE = 0x1428DC;

    @TempDir
    static Path gameDir;
    private static StandInGame game;
    private static Path red;
    private static Path blue;

    @BeforeAll
    static void start() throws IOException {
        game = new StandInGame(gameDir);
        game.run("player 8 66 6");
        red = StandInGame.picture(gameDir.resolve("red.png"), RED);
        blue = StandInGame.picture(gameDir.resolve("blue.png"), BLUE);
    }

    /**
     * Null once the screen has been removed or the player has disconnected, as the later tests
     * assert.
     */
    private static AbstractTexture texture(String screen) {
        return Minecraft.getInstance().getTextureManager()
                .getTexture(Identifier.fromNamespaceAndPath("cinemaclient", "screen/" + screen));
    }

    private static int centrePixel(String screen) throws IOException {
        Path file = gameDir.resolve(screen + "-snapshot.png");
        game.run("snapshot cinemaclient:screen/" + screen + " " + file);
        BufferedImage shown = ImageIO.read(file.toFile());
        // Masking with 0xFFFFFF drops alpha, so the result compares with the 24-bit RED and BLUE
        // constants.
        return shown.getRGB(shown.getWidth() / 2, shown.getHeight() / 2) & 0xFFFFFF;
    }

    @Test
    void aScreenPacketPlaysItsFileOnTheWall() throws IOException {
        game.run("screen update hall world 0,64,0 15,72,0 SOUTH " + red + " 0 false");

        // The quad is given relative to the eyes: x is 0 and 16 minus 8, y is 73 and 64 minus 66,
        // and z is the south face at 1 plus 0.01, minus 6, which gives -4.99.
        String frame = game.tickUntilDrawn("hall");

        // The south face of blocks 0..15 x 64..72, just off the wall, seen from the eyes at 8 66 6.
        assertTrue(frame.contains("quad cinemaclient:screen/hall (-8.00, 7.00, -4.99) (-8.00, -2.00, -4.99)"
                + " (8.00, -2.00, -4.99) (8.00, 7.00, -4.99)"), frame);
        assertEquals(Integer.toHexString(RED), Integer.toHexString(centrePixel("hall")));
    }

    @Test
    void laterPacketsKeepReplaceOrRemoveTheStream() throws IOException {
        game.run("screen update foyer world 0,64,10 3,65,10 NORTH " + red + " 0 false");
        AbstractTexture playing = texture("foyer");

        // Only the two trailing fields change here, and the unchanged texture object is the proof
        // that nothing was reopened.
        game.run("screen update foyer world 0,64,10 3,65,10 NORTH " + red + " 5000 true");
        assertSame(playing, texture("foyer"), "same shape and film: the stream plays on");

        // A new URL brings a new texture, which must be drawn before its centre can show blue.
        game.run("screen update foyer world 0,64,10 3,65,10 NORTH " + blue + " 0 false");
        AbstractTexture replaced = texture("foyer");
        assertNotSame(playing, replaced);
        game.tickUntilDrawn("foyer");
        assertEquals(Integer.toHexString(BLUE), Integer.toHexString(centrePixel("foyer")));

        // The first corner lacks its z, so decode refuses the packet and the blue stream keeps its
        // texture.
        game.run("screen update foyer world 0,64 3,65,10 NORTH " + red + " 0 false");
        assertSame(replaced, texture("foyer"), "a packet that does not parse changes nothing");

        // remove must drop both the texture and the screen's quad from the render.
        game.run("screen remove foyer world 0,64,10 3,65,10 NORTH - 0 false");
        assertNull(texture("foyer"));
        assertFalse(game.run("render").contains("screen/foyer "));
    }

    @Test
    void aScreenPausedLongerThanTheStallTimeResumesWithoutReopening() throws IOException {
        // Sound alone gives no frames, so only the time since playback last ran tells a stall.
        Path tone = StandInGame.tone(gameDir.resolve("tone.wav"));
        // The screen plays for 20 ticks, then stays 320 ticks with the flag set, then gets the
        // flag cleared. At the 50 ms a tick implied by StandInGame's ten seconds for 200 ticks,
        // that is sixteen seconds.
        game.run("screen update booth world 0,64,30 3,65,30 SOUTH " + tone + " 0 false");
        game.run("tick 20");
        game.run("screen update booth world 0,64,30 3,65,30 SOUTH " + tone + " 1000 true");
        game.run("tick 320");

        game.run("screen update booth world 0,64,30 3,65,30 SOUTH " + tone + " 1000 false");
        game.run("tick 5");

        String status = game.run("/cinema");
        assertFalse(status.contains("reopen"), status);
    }

    @Test
    void leavingTheServerClosesEveryStream() {
        game.run("screen update stage world 0,64,20 3,65,20 SOUTH " + red + " 0 false");
        // sign has no URL, yet disconnecting must still remove its texture as well as stage's.
        game.run("screen update sign world 0,70,20 3,71,20 SOUTH - 0 false");
        game.tickUntilDrawn("stage");

        game.run("disconnect");

        assertNull(texture("stage"));
        assertNull(texture("sign"));
        assertEquals("", game.run("render"));
    }
}
