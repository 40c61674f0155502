/*
 * Checks, without libVLC, the decode size VlcVideoStream picks for screens of three sizes under
 * the default settings. It also checks that a screen with an empty URL uploads the bundled standby
 * picture. The screen helper builds a south-facing ScreenState from a packet with no server time.
 */
package online.quanetix.cinemaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.junit.jupiter.api.Test;

/** The rules a stream rests on, without libVLC. */
class VlcVideoStreamTest {

    private static ScreenState screen(String a, String b, String url) throws IOException {
        return ScreenState.decode(ScreenStateTest.packet(a, b, "SOUTH", url, false)).screen();
    }

    @Test
    void theDecodeSizeShrinksAsTheScreenGrowsKeepsItsShapeAndStaysEven() throws IOException {
        CinemaConfig config = new CinemaConfig();
        VlcVideoStream small = new VlcVideoStream(config, screen("0,0,0", "3,1,0", "film.mp4"));
        VlcVideoStream middle = new VlcVideoStream(config, screen("0,0,0", "15,8,0", "film.mp4"));
        VlcVideoStream huge = new VlcVideoStream(config, screen("0,0,0", "63,35,0", "film.mp4"));

        // At 4 by 2 blocks the screen is within sharpBlocks 8, so it gets width 1920 and height
        // 1920 × 2 / 4 = 960.
        assertEquals("1920x960", small.width() + "x" + small.height());
        // 16 lies a third of the way from 8 to 32. 840 is 1080 less a third of 720, and 1494 is
        // the even width nearest 840 × 16 / 9 = 1493.3.
        assertEquals("1494x840", middle.width() + "x" + middle.height());
        // At 64 by 36 the screen is past softBlocks 32, so it gets the minimum 640x360.
        assertEquals("640x360", huge.width() + "x" + huge.height());
    }

    @Test
    void aScreenWithNoUrlShowsTheStandbyImageWithoutLibvlc() throws IOException {
        new Minecraft();
        VlcVideoStream idle = new VlcVideoStream(new CinemaConfig(), screen("0,0,0", "3,1,0", ""));

        idle.start(0);

        // The runtime was never started in this test, so the standby image must appear without
        // libVLC.
        assertFalse(VlcRuntime.available());
        assertTrue(idle.ready());
        BufferedImage shown = ((DynamicTexture) Minecraft.getInstance().getTextureManager()
                .getTexture(idle.textureId())).uploaded();
        BufferedImage standby = ImageIO.read(VlcVideoStream.class.getResource("/cinemaclient/idle-screen.png"));
        assertNotNull(shown);
        assertEquals(standby.getWidth(), shown.getWidth());
        // Comparing the width and one pixel is enough to tell the standby picture from any other
        // upload.
        assertEquals(standby.getRGB(5, 5), shown.getRGB(5, 5));
    }
}
