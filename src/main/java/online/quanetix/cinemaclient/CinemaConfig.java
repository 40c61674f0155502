package online.quanetix.cinemaclient;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The player's settings, kept in cinemaclient.properties in the config directory. Each public field is
 * one key, its name in kebab case ({@code vlcPath} is {@code vlc-path}).
 */
public final class CinemaConfig {

    /** A VLC runtime to use before looking anywhere else; empty to search. */
    public String vlcPath = "";
    public int networkCachingMs = 1000;
    /** libVLC's hardware decoder: auto, none, or a module name. */
    public String hwaccel = "auto";
    public boolean verbose = false;
    /** Screens up to this many blocks on their longest side decode at the max resolution. */
    public int sharpBlocks = 8;
    /** Screens from this many blocks on decode at the min resolution. */
    public int softBlocks = 32;
    public int maxWidth = 1920;
    public int maxHeight = 1080;
    public int minWidth = 640;
    public int minHeight = 360;
    public boolean audio = true;
    public double audioMaxDistance = 32;

    /** The settings file, which is written with the defaults on first start so there is one to edit. */
    public static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("cinemaclient.properties");
    }

    /** Reads the settings; a value that does not parse keeps its default. */
    public static CinemaConfig load() {
        CinemaConfig config = new CinemaConfig();
        Path file = path();
        Properties properties = new Properties();
        try {
            if (Files.isRegularFile(file)) {
                try (Reader in = Files.newBufferedReader(file)) {
                    properties.load(in);
                }
            } else {
                for (Field field : CinemaConfig.class.getFields()) {
                    properties.setProperty(key(field), String.valueOf(field.get(config)));
                }
                Files.createDirectories(file.getParent());
                try (Writer out = Files.newBufferedWriter(file)) {
                    properties.store(out, "cinemaclient settings");
                }
            }
            for (Field field : CinemaConfig.class.getFields()) {
                String text = properties.getProperty(key(field));
                if (text != null) {
                    set(config, field, text.trim());
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            CinemaClient.LOGGER.warn("Could not read {}, using the defaults: {}", file, e.toString());
        }
        return config;
    }

    private static void set(CinemaConfig config, Field field, String text) throws IllegalAccessException {
        try {
            Class<?> type = field.getType();
            if (type == int.class) {
                field.setInt(config, Integer.parseInt(text));
            } else if (type == double.class) {
                field.setDouble(config, Double.parseDouble(text));
            } else if (type != boolean.class) {
                field.set(config, text);
            } else if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
                field.setBoolean(config, Boolean.parseBoolean(text));
            } else {
                throw new IllegalArgumentException("not true or false");
            }
        } catch (IllegalArgumentException e) {
            CinemaClient.LOGGER.warn("'{}' in {} is not a valid {}, keeping the default {}",
                    text, path(), key(field), field.get(config));
        }
    }

    /** vlcPath becomes vlc-path. */
    private static String key(Field field) {
        return field.getName().replaceAll("([A-Z])", "-$1").toLowerCase(Locale.ROOT);
    }
}
