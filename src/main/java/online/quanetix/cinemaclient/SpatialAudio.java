package online.quanetix.cinemaclient;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.audiochannel.ClientLocationalAudioChannel;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Positions each screen's audio at its face, using Simple Voice Chat's locational channels: one channel
 * per screen, placed at the screen and limited to a given distance.
 *
 * <p>Every method here may be called unconditionally and does nothing when Voice Chat is not
 * connected. Channel failures are caught and the channel is dropped.</p>
 */
public final class SpatialAudio implements VoicechatPlugin {

    /** Sample rate of the audio frames, in Hz. */
    public static final int SAMPLE_RATE = 48_000;

    /** Samples per frame: 20ms at 48kHz. */
    public static final int FRAME_SAMPLES = SAMPLE_RATE / 50;

    /**
     * Captured from the Voice Chat client-connection event, so it is non-null exactly while Voice Chat
     * is connected. Read and written from different threads, hence volatile.
     */
    private static volatile VoicechatClientApi api;

    /** One channel per screen id. */
    private static final Map<String, ClientLocationalAudioChannel> CHANNELS = new ConcurrentHashMap<>();

    @Override
    public String getPluginId() {
        return "cinemaclient";
    }

    // Nothing to set up here; the client api arrives with the connection event.
    @Override
    public void initialize(VoicechatApi voiceApi) {
    }

    @Override
    public void registerEvents(EventRegistration registry) {
        // This event fires on both connect and disconnect, so api and CHANNELS follow the Voice
        // Chat connection.
        registry.registerEvent(ClientVoicechatConnectionEvent.class, event -> {
            if (event.isConnected()) {
                api = event.getVoicechat();
                CinemaClient.LOGGER.info("Simple Voice Chat connected - screen audio is positional.");
            } else {
                // Channels belong to the old connection and are forgotten with it.
                api = null;
                CHANNELS.clear();
                CinemaClient.LOGGER.info("Simple Voice Chat disconnected - screen audio is flat until it returns.");
            }
        });
    }

    /** Whether Voice Chat is connected, so audio can be positioned. */
    public static boolean available() {
        return api != null;
    }

    /** Moves a screen's channel to the given point and distance, creating it on first sight. */
    public static void place(String screen, double x, double y, double z, float distance) {
        // Read the volatile field once. A disconnect between the null check and the calls below
        // cannot then turn it null mid-method.
        VoicechatClientApi client = api;
        if (client == null) {
            return;
        }
        try {
            // computeIfAbsent gives one channel per id even with concurrent calls. A null result
            // is not stored, so a failed create is retried on the next place(). The name-based
            // UUID gives a screen the same channel id every time it is recreated.
            ClientLocationalAudioChannel channel = CHANNELS.computeIfAbsent(screen, id -> {
                ClientLocationalAudioChannel created = client.createLocationalAudioChannel(
                        UUID.nameUUIDFromBytes(("cinemaclient:" + id).getBytes(StandardCharsets.UTF_8)),
                        client.createPosition(x, y, z));
                if (created != null) {
                    created.setCategory(null);
                }
                return created;
            });
            if (channel == null) {
                return;
            }
            // Runs on every call, so a channel that already exists follows a moved point and a
            // changed distance.
            channel.setLocation(client.createPosition(x, y, z));
            channel.setDistance(distance);
        } catch (Throwable cannotPlace) {
            CinemaClient.LOGGER.warn("Could not position audio for {}: {}", screen, cannotPlace.toString());
            CHANNELS.remove(screen);
        }
    }

    /** Queues one frame. Drops it if the screen has no channel. */
    public static void play(String screen, short[] frame) {
        // api is not checked: after a disconnect CHANNELS is empty, so the lookup finds nothing
        // and the frame is dropped.
        ClientLocationalAudioChannel channel = CHANNELS.get(screen);
        if (channel == null) {
            return;
        }
        try {
            channel.play(frame);
        } catch (Throwable stopped) {
            CHANNELS.remove(screen); // the next place() creates a fresh channel
        }
    }

    /** Leaves the channel in place; it is reused when the same screen plays again. */
    public static void stop(String screen) {
    }
}
