package online.quanetix.cinemaclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Screen sound through the stand-in Voice Chat, decoded by real libVLC. */
class SpatialAudioTest {

    @TempDir
    static Path gameDir;
    private static StandInGame game;
    private static Path tone;

    @BeforeAll
    static void start() throws IOException {
        game = new StandInGame(gameDir);
        game.run("player 8 66 6");
        tone = StandInGame.tone(gameDir.resolve("tone.wav"));
    }

    /** Frames each channel at the given centre has played, by the stand-in's listing; 0 for none. */
    private static long framesAt(String listing, String centre) {
        // The distance 32.0 is the default audioMaxDistance. Pattern.quote keeps the dots in the
        // centre literal.
        Matcher channel = Pattern.compile("at \\(" + Pattern.quote(centre) + "\\) distance 32.0, (\\d+) frames")
                .matcher(listing);
        return channel.find() ? Long.parseLong(channel.group(1)) : 0;
    }

    /** Ticks until the channels at these centres have played whole frames, for at most ten seconds. */
    private static String tickUntilHeard(String... centres) {
        String listing = game.run("audio");
        // 200 ticks is the ten-second limit. The last listing is returned whether or not every
        // channel was heard, so the callers' assertions report the failure.
        for (int tick = 0; tick < 200; tick++) {
            // The copy is effectively final, which the lambda needs, because listing is reassigned
            // in the loop.
            String heard = listing;
            if (Stream.of(centres).allMatch(centre -> framesAt(heard, centre) > 0)) {
                break;
            }
            game.run("tick 1");
            listing = game.run("audio");
        }
        return listing;
    }

    @Test
    void screensPlayAtTheirCentresOnceVoiceChatConnects() {
        game.run("screen update early world 20,64,0 27,67,0 EAST " + tone + " 0 false");
        game.run("tick 5");
        // early is playing, but with Voice Chat still off no channel exists.
        assertEquals("no voice chat channels\n", game.run("audio"), "flat until Voice Chat connects");

        game.run("voicechat on");
        game.run("screen update hall world 0,64,0 15,72,0 SOUTH " + tone + " 0 false");
        // The centres are the middle of each block box. For hall, x (0+16)/2 = 8, y (64+73)/2 =
        // 68.5 and z (0+1)/2 = 0.5; for early, x (20+28)/2 = 24 and y (64+68)/2 = 66.
        String listing = tickUntilHeard("8.00, 68.50, 0.50", "24.00, 66.00, 0.50");

        // There is one line per screen, so early's stream now has a positional channel and no
        // extra channel is left over.
        assertEquals(2, listing.lines().count(), listing);
        assertTrue(framesAt(listing, "8.00, 68.50, 0.50") > 0, listing);
        assertTrue(framesAt(listing, "24.00, 66.00, 0.50") > 0, "the flat stream reopened positional: " + listing);
    }

    @Test
    void disconnectingForgetsTheChannelsAndTheNextConnectionMakesFreshOnes() {
        game.run("voicechat on");
        game.run("screen update booth world 40,64,0 41,65,0 SOUTH " + tone + " 0 false");
        tickUntilHeard("41.00, 65.00, 0.50");
        game.run("tick 20");
        long before = framesAt(game.run("audio"), "41.00, 65.00, 0.50");

        game.run("voicechat off");
        // Turning Voice Chat off leaves no channels listed.
        assertEquals("no voice chat channels\n", game.run("audio"));

        game.run("voicechat on");
        long after = framesAt(tickUntilHeard("41.00, 65.00, 0.50"), "41.00, 65.00, 0.50");
        // A count below the earlier one can only come from a channel that started again from zero.
        assertTrue(after > 0 && after < before, "a fresh channel: " + after + " frames, the old one had " + before);
    }
}
