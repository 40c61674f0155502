// The stand-in client: not Minecraft, which can't be had here, but a host that plays its part for the mod.
// It loads the "client" entrypoints as Fabric does, then runs one command a line from standard input.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

public final class StandInClient {

    private final PrintStream out;
    private final Minecraft minecraft;

    public StandInClient(Path gameDir, PrintStream out) {
        this.out = out;
        FabricLoader loader = new FabricLoader(gameDir);
        this.minecraft = new Minecraft();
        for (ClientModInitializer mod : loader.getEntrypoints("client", ClientModInitializer.class)) {
            mod.onInitializeClient();
        }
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
        switch (words[0]) {
            case "" -> {
            }
            case "quit" -> {
                ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(minecraft);
                return false;
            }
            default -> out.println("unknown command: " + line);
        }
        return true;
    }
}
