// The stand-in client: not Minecraft, which can't be had here, but a host that plays its part for the mod.
// It loads the "client" entrypoints as Fabric does, and Voice Chat's plugins through StandInVoicechat,
// then runs one command a line from standard input; a line that starts with / is a client command.
package standin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public final class StandInClient {

    /** Where the stand-in server sends screen packets. */
    private static final Identifier SCREEN_CHANNEL = Identifier.fromNamespaceAndPath("cinemaclient", "screen");

    private final PrintStream out;
    private final Minecraft minecraft;
    private final StandInVoicechat voicechat;
    private final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();

    public StandInClient(Path gameDir, PrintStream out) {
        this.out = out;
        FabricLoader loader = new FabricLoader(gameDir);
        this.minecraft = new Minecraft();
        for (ClientModInitializer mod : loader.getEntrypoints("client", ClientModInitializer.class)) {
            mod.onInitializeClient();
        }
        this.voicechat = new StandInVoicechat();
        // Fabric passes a command build context here; this passes null, which CinemaClient's
        // registration ignores.
        ClientCommandRegistrationCallback.EVENT.invoker().register(commands, null);
    }

    /** Starts in the game directory given, run/ by default, and reads commands until quit or end of input. */
    public static void main(String[] args) throws Exception {
        StandInClient client = new StandInClient(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!client.run(line)) {
                return;
            }
        }
        client.run("quit");
    }

    /** Runs one command; false once the client has stopped. */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (line.startsWith("/")) {
                // The command source only prints feedback to standard output, while the game's
                // source shows it in chat and carries the player and world.
                commands.execute(line.substring(1), message -> out.println(message.getString()));
                return true;
            }
            switch (words[0]) {
                case "" -> {
                }
                case "player" -> minecraft.player = new LocalPlayer(new Vec3(Double.parseDouble(words[1]),
                        Double.parseDouble(words[2]), Double.parseDouble(words[3])));
                case "screen" -> ClientPlayNetworking.deliver(SCREEN_CHANNEL, screenPacket(words));
                case "tick" -> {
                    // Fires only the end-of-tick event, sleeping 50 ms after each so that time
                    // passes at about the game's 20 ticks a second. The world and player are not
                    // ticked.
                    for (int tick = Integer.parseInt(words[1]); tick > 0; tick--) {
                        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
                        LockSupport.parkNanos(50_000_000L);
                    }
                }
                case "render" -> render();
                case "snapshot" -> {
                    BufferedImage pixels = minecraft.getTextureManager().getTexture(Identifier.parse(words[1]))
                            instanceof DynamicTexture texture ? texture.uploaded() : null;
                    if (pixels == null) {
                        out.println("nothing uploaded to " + words[1]);
                    } else {
                        ImageIO.write(pixels, "png", new File(words[2]));
                        out.println("wrote " + words[2] + " (" + pixels.getWidth() + "x" + pixels.getHeight() + ")");
                    }
                }
                case "pause" -> minecraft.pause = words[1].equals("on");
                case "voicechat" -> voicechat.connect(words[1].equals("on"));
                case "audio" -> voicechat.printChannels(out);
                case "disconnect" -> ClientPlayConnectionEvents.DISCONNECT.invoker()
                        .onPlayDisconnect(new ClientPacketListener(), minecraft);
                case "quit" -> {
                    ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(minecraft);
                    return false;
                }
                default -> out.println("unknown command: " + line);
            }
        } catch (CommandSyntaxException e) {
            out.println(e.getMessage());
        } catch (Exception e) {
            out.println("error: " + e);
        }
        return true;
    }

    /**
     * What the stand-in server sends for {@code screen ACTION ID WORLD A B FACING URL AGO_MS PAUSED}, by
     * its clock: the film started AGO_MS ago, and the packet says when it was sent. A URL of - is none.
     */
    private static byte[] screenPacket(String[] words) throws Exception {
        long now = System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (DataOutputStream packet = new DataOutputStream(body)) {
            for (int word = 1; word <= 6; word++) {
                packet.writeUTF(words[word]);
            }
            packet.writeUTF(words[7].equals("-") ? "" : words[7]);
            packet.writeLong(now - Long.parseLong(words[8]));
            packet.writeBoolean(Boolean.parseBoolean(words[9]));
            // Both times come from this machine's clock, so CinemaClient's server offset comes out
            // near zero, unlike with a real server whose clock differs.
            packet.writeLong(now);
        }
        return body.toByteArray();
    }

    /** One frame: the camera at the player's eyes, and each quad submitted printed with its texture. */
    private void render() {
        LevelRenderState state = new LevelRenderState();
        if (minecraft.player != null) {
            state.cameraRenderState.pos = minecraft.player.getEyePosition();
        }
        // Prints quads instead of drawing them: each group of four vertices a renderer adds is one
        // quad, and a trailing group of fewer than four is not printed.
        SubmitNodeCollector collector = (stack, type, renderer) -> {
            List<String> vertices = new ArrayList<>();
            renderer.render(stack.last(), new Vertices(vertices));
            for (int first = 0; first + 4 <= vertices.size(); first += 4) {
                out.println("quad " + type.texture() + " " + String.join(" ", vertices.subList(first, first + 4)));
            }
        };
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(new Frame(collector, new PoseStack(), state));
    }

    private record Frame(SubmitNodeCollector commandQueue, PoseStack matrices, LevelRenderState worldState)
            implements WorldRenderContext {
    }

    /** Keeps where each vertex lands, relative to the camera; the rest of a vertex is not printed. */
    private record Vertices(List<String> placed) implements VertexConsumer {

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            placed.add(String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", x, y, z));
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
            return this;
        }
    }
}
