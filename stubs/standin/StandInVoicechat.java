// The stand-in for Simple Voice Chat's client, which can't be had here: it loads the "voicechat"
// entrypoints as the real mod does, tells them when it connects and disconnects, and keeps the locational
// channels of the connection, counting the frames they play.
package standin;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.audiochannel.ClientLocationalAudioChannel;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;

import java.io.PrintStream;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;

final class StandInVoicechat implements VoicechatClientApi, EventRegistration {

    /** Voice Chat's frame: 20 ms at 48 kHz. */
    private static final int FRAME_SAMPLES = 960;

    private final List<Consumer<ClientVoicechatConnectionEvent>> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<Channel> channels = new CopyOnWriteArrayList<>();
    private boolean connected;

    StandInVoicechat() {
        for (VoicechatPlugin plugin : FabricLoader.getInstance().getEntrypoints("voicechat", VoicechatPlugin.class)) {
            plugin.initialize(this);
            plugin.registerEvents(this);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
        // Keeps only connection listeners and drops every other event class, whereas Simple Voice
        // Chat calls the listeners of any event it fires.
        if (eventClass == ClientVoicechatConnectionEvent.class) {
            connectionListeners.add((Consumer<ClientVoicechatConnectionEvent>) onEvent);
        }
    }

    /** Connects or disconnects, unless it already is; the channels of a connection end with it. */
    void connect(boolean connect) {
        if (connect == connected) {
            return;
        }
        connected = connect;
        channels.clear();
        Connection event = new Connection(connected, this);
        connectionListeners.forEach(listener -> listener.accept(event));
    }

    void printChannels(PrintStream out) {
        if (channels.isEmpty()) {
            out.println("no voice chat channels");
        }
        for (Channel channel : channels) {
            Position at = channel.location;
            out.println(String.format(Locale.ROOT, "channel %s at (%.2f, %.2f, %.2f) distance %.1f, %d frames played",
                    channel.id, at.getX(), at.getY(), at.getZ(), channel.distance, channel.frames.get()));
        }
    }

    @Override
    public Position createPosition(double x, double y, double z) {
        return new Point(x, y, z);
    }

    @Override
    public ClientLocationalAudioChannel createLocationalAudioChannel(UUID id, Position position) {
        Channel channel = new Channel(id, position);
        channels.add(channel);
        return channel;
    }

    private record Connection(boolean isConnected, VoicechatClientApi getVoicechat)
            implements ClientVoicechatConnectionEvent {
    }

    private record Point(double getX, double getY, double getZ) implements Position {
    }

    private static final class Channel implements ClientLocationalAudioChannel {

        private final UUID id;
        private final AtomicLong frames = new AtomicLong();
        private volatile Position location;
        private volatile float distance;

        Channel(UUID id, Position location) {
            this.id = id;
            this.location = location;
        }

        @Override
        public void setLocation(Position position) {
            location = position;
        }

        @Override
        public void setDistance(float distance) {
            this.distance = distance;
        }

        /**
         * Ignores the category, which Simple Voice Chat uses to choose the volume setting the
         * channel plays under.
         */
        @Override
        public void setCategory(String category) {
        }

        @Override
        public void play(short[] frame) {
            if (frame.length != FRAME_SAMPLES) {
                throw new IllegalArgumentException("a frame is " + FRAME_SAMPLES + " samples, not " + frame.length);
            }
            // Only counts the frame, whereas Simple Voice Chat would play it at the channel's
            // location and distance.
            frames.incrementAndGet();
        }
    }
}
