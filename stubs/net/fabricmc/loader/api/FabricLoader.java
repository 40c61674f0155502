// Stand-in for Fabric Loader, which can't be had here: the game and config directories, and the
// entrypoints that the fabric.mod.json files on the classpath name.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class FabricLoader {

    private static FabricLoader instance;

    private final Path gameDir;

    /** Called by the stand-in client, as the game's launcher sets up the real loader. */
    public FabricLoader(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath();
        instance = this;
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** Makes one instance of each class listed under the key in every mod's entrypoints. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        try {
            Enumeration<URL> mods = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                try (Reader in = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject declared = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("entrypoints");
                    if (declared == null || !declared.has(key)) {
                        continue;
                    }
                    for (JsonElement name : declared.getAsJsonArray(key)) {
                        entrypoints.add(type.cast(Class.forName(name.getAsString()).getConstructor().newInstance()));
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("could not load the '" + key + "' entrypoints", e);
        }
        return entrypoints;
    }
}
