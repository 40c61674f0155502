/*
 * Turns screen packets from the server into running video streams. Each packet body is parsed by
 * ScreenState.decode, and receive then does one of three things: it removes a stream, it moves on
 * the start time and pause flag of a stream whose surface and URL are unchanged, or it closes that
 * stream and opens a new VlcVideoStream. Every handler shares the map of streams, along with the
 * failed set and the offset to the server's clock, which receive learns and which ticks and new
 * streams read. Each tick advances the streams by server time and sets their listener distance and
 * volume, and each frame draws those that are ready. The settings and the VLC runtime are set up
 * in onInitializeClient before any handler is registered, because every new stream is built from
 * that config.
 */
package online.quanetix.cinemaclient;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.mojang.brigadier.Command;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client entrypoint: loads the settings and libVLC, and joins the mod to the game: screen packets
 * make, update and remove streams, each tick plays them and sets their volume, each frame draws them,
 * leaving the server or stopping the game closes them, and /cinema tells how they are doing.
 */
public final class CinemaClient implements ClientModInitializer {

    /**
     * CinemaConfig also logs through this one logger when a settings file or value cannot be read.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("cinemaclient");

    /**
     * Assigned once, at the start of onInitializeClient, before any packet can arrive; every
     * stream made in receive gets this same object.
     */
    private CinemaConfig config;

    /** Every screen's stream by id. Touched only on the client thread. */
    private final Map<String, VlcVideoStream> streams = new LinkedHashMap<>();

    /** Streams whose failure has been logged, so it is logged once. */
    private final Set<VlcVideoStream> failed = new HashSet<>();

    /** The server's clock less this one, from the last packet that carried it. */
    private long serverOffsetMs;

    @Override
    public void onInitializeClient() {
        config = CinemaConfig.load();
        // A failed load does not stop the rest of the setup: the handlers are still registered,
        // and /cinema reports the failure through VlcRuntime.failure().
        VlcRuntime.start(config);

        // The codec ties the cinemaclient:screen channel to ScreenPayload. The receiver passes
        // only the raw body on, so all parsing happens in ScreenState.decode.
        PayloadTypeRegistry.playS2C().register(ScreenPayload.TYPE, ScreenPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(ScreenPayload.TYPE, (payload, context) -> receive(payload.body()));
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
        // Draws only streams whose ready() is true, handing each one this frame's camera position
        // from the render state.
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            Vec3 camera = context.worldState().cameraRenderState.pos;
            for (VlcVideoStream stream : streams.values()) {
                if (stream.ready()) {
                    ScreenRenderer.submit(context.commandQueue(), context.matrices(), stream, camera);
                }
            }
        });
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommandManager.literal("cinema").executes(context -> {
                    status(context.getSource());
                    return Command.SINGLE_SUCCESS;
                })));
        // Leaving a server closes the streams but keeps libVLC loaded for the next one.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> closeAll());
        // Closes the streams while the runtime is still up, and only then shuts libVLC down.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            closeAll();
            VlcRuntime.shutdown();
        });
    }

    /**
     * Estimated server time: the local clock plus the last offset learned. Until a packet carries
     * a time, the offset is 0 and this is just the local clock. Example: the server says 10500
     * while the local clock reads 10000, so the offset is 500, and a later local 12000 reads as
     * 12500.
     */
    private long serverNow() {
        return System.currentTimeMillis() + serverOffsetMs;
    }

    private void receive(byte[] body) {
        ScreenState.Parsed parsed = ScreenState.decode(body);
        if (parsed == null) {
            LOGGER.warn("Ignored a screen packet that does not parse ({} bytes)", body.length);
            return;
        }
        // A serverNow of zero or less leaves the previous offset as it was.
        if (parsed.serverNow() > 0) {
            serverOffsetMs = parsed.serverNow() - System.currentTimeMillis();
        }
        ScreenState screen = parsed.screen();
        VlcVideoStream current = streams.get(screen.id);
        // Removing an id that has no stream does nothing: remove gives null, and close skips null.
        if (parsed.action().equals("remove")) {
            close(streams.remove(screen.id));
            return;
        }
        // Same surface, same film: only the playback state moves on.
        if (current != null && current.screen().sameShape(screen) && current.screen().url.equals(screen.url)) {
            // The stream keeps and reads its own ScreenState object, so an in-place update is made
            // by writing just these two fields into it. Every other field of the new state is
            // dropped.
            current.screen().startedAt = screen.startedAt;
            current.screen().paused = screen.paused;
            return;
        }
        // Any change in shape or URL closes the old stream and starts a new one at the current
        // server time. Close also drops the old stream from failed, so that set holds no closed
        // streams.
        close(current);
        VlcVideoStream stream = new VlcVideoStream(config, screen);
        // A put on an id already present keeps its place in the LinkedHashMap, which is the order
        // in which frames draw and /cinema lists the streams.
        streams.put(screen.id, stream);
        stream.start(serverNow());
    }

    private void tick(Minecraft client) {
        long now = serverNow();
        for (VlcVideoStream stream : streams.values()) {
            // tick returns false for a stream that has stopped. failed.add is true only the first
            // time, so a stream that fails on every tick is logged once. Because of the
            // short-circuit, a stream that ticks fine is never added.
            if (!stream.tick(now) && failed.add(stream)) {
                LOGGER.warn("[{}] stopped: {}", stream.id(), stream.failure());
            }
            // With no player, updateListener is skipped, so the stream is not told a new distance
            // or volume.
            if (client.player != null) {
                Vec3 eye = client.player.getEyePosition();
                stream.updateListener(stream.screen().distanceTo(eye.x, eye.y, eye.z),
                        client.options.getSoundSourceVolume(SoundSource.MASTER));
            }
        }
    }

    /** libVLC's state, then each screen's size, measured rate, failure and recent seeks and reopens. */
    private void status(FabricClientCommandSource source) {
        source.sendFeedback(Component.literal(VlcRuntime.available() ? VlcRuntime.version()
                : "libVLC did not load: " + VlcRuntime.failure()));
        if (streams.isEmpty()) {
            source.sendFeedback(Component.literal("No screens."));
        }
        for (VlcVideoStream stream : streams.values()) {
            // An idle stream shows only "idle"; any other shows its size and measured rate.
            source.sendFeedback(Component.literal(stream.id() + ": " + (stream.isIdle() ? "idle"
                    : stream.width() + "x" + stream.height() + ", " + stream.measured())));
            if (stream.failure() != null) {
                source.sendFeedback(Component.literal("  failed: " + stream.failure()));
            }
            stream.diagnostics().forEach(line -> source.sendFeedback(Component.literal("  " + line)));
        }
    }

    /**
     * Accepts null, so callers can pass the result of a map lookup or remove straight in.
     */
    private void close(VlcVideoStream stream) {
        if (stream != null) {
            failed.remove(stream);
            stream.close();
        }
    }

    /**
     * Closes every stream before clearing the map; their failed entries are removed by close.
     */
    private void closeAll() {
        streams.values().forEach(this::close);
        streams.clear();
    }

    /** A screen packet's body, as ScreenState.decode reads it. */
    record ScreenPayload(byte[] body) implements CustomPacketPayload {

        static final Type<ScreenPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("cinemaclient", "screen"));

        static final StreamCodec<FriendlyByteBuf, ScreenPayload> CODEC = new StreamCodec<>() {
            @Override
            public ScreenPayload decode(FriendlyByteBuf buffer) {
                // The body is every readable byte, with no length prefix, and encode writes the
                // bytes just as bare, so the two match. An empty packet gives a zero-length body,
                // which receive passes to ScreenState.decode like any other.
                byte[] body = new byte[buffer.readableBytes()];
                buffer.readBytes(body);
                return new ScreenPayload(body);
            }

            @Override
            public void encode(FriendlyByteBuf buffer, ScreenPayload payload) {
                buffer.writeBytes(payload.body());
            }
        };

        @Override
        public Type<ScreenPayload> type() {
            return TYPE;
        }
    }
}
