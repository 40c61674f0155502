package online.quanetix.cinemaclient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import standin.StandInClient;

/** The stand-in client in a fresh game directory whose settings point at Debian's libVLC. */
final class StandInGame {

    /**
     * Every command prints here; run clears it first so each call returns only its own output.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final StandInClient client;

    StandInGame(Path gameDir) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        // Only vlc-path is written, pointing at the installed libVLC, and CinemaConfig supplies
        // the rest.
        Files.writeString(gameDir.resolve("config/cinemaclient.properties"), "vlc-path=" + libvlcDirectory());
        client = new StandInClient(gameDir, new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /** Runs one command and returns what it printed. */
    String run(String command) {
        output.reset();
        client.run(command);
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Ticks until a render draws the screen, for at most ten seconds; returns that render. */
    String tickUntilDrawn(String screen) {
        String frame = "";
        // The space after the id keeps "hall" from also matching a longer id such as "hallway".
        for (int tick = 0; tick < 200 && !frame.contains("screen/" + screen + " "); tick++) {
            run("tick 1");
            frame = run("render");
        }
        return frame;
    }

    /** Writes a solid-colour PNG, which libVLC plays as a ten-second video. */
    static Path picture(Path file, int colour) throws IOException {
        // 160x90 has the 16:9 shape of a 16x9-block screen.
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 90; y++) {
                image.setRGB(x, y, colour);
            }
        }
        ImageIO.write(image, "png", file.toFile());
        return file;
    }

    /** Writes ten seconds of 440 Hz at 44.1 kHz, so that libVLC resamples it into Voice Chat's 48 kHz. */
    static Path tone(Path file) throws IOException {
        AudioFormat format = new AudioFormat(44_100, 16, 1, true, false);
        // 441,000 mono samples of two bytes each make 882,000 bytes.
        byte[] samples = new byte[44_100 * 10 * 2];
        for (int i = 0; i < samples.length / 2; i++) {
            // Amplitude 8,000 of 32,767 stays well clear of clipping.
            short sample = (short) (8_000 * Math.sin(2 * Math.PI * 440 * i / 44_100.0));
            // Low byte first, matching bigEndian false in the format.
            samples[2 * i] = (byte) sample;
            samples[2 * i + 1] = (byte) (sample >> 8);
        }
        // The length counts frames, one two-byte sample each: 441,000.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length / 2),
                AudioFileFormat.Type.WAVE, file.toFile());
        return file;
    }

    /** Where Debian keeps libVLC on this machine, whatever its architecture. */
    static Path libvlcDirectory() throws IOException {
        // Depth 2 reaches libvlc.so.5 in an architecture folder under /usr/lib as well as in
        // /usr/lib itself.
        try (Stream<Path> found = Files.find(Path.of("/usr/lib"), 2,
                (path, attributes) -> path.endsWith("libvlc.so.5"))) {
            // Fails with the packages to install instead of a bare NoSuchElementException.
            return found.findFirst().orElseThrow(() -> new AssertionError(
                    "libVLC is not installed: apt-get install libvlc5 vlc-plugin-base")).getParent();
        }
    }
}
