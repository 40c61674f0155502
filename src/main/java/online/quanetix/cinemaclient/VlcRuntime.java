package online.quanetix.cinemaclient;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Finds the VLC install to run and loads it.
 *
 * <p>The search order:</p>
 *
 * <ol>
 *   <li>{@code vlc-path} in the config, if it points at a usable VLC runtime;</li>
 *   <li>a VLC runtime in the mod's folder in the game directory;</li>
 *   <li>the runtime archive bundled in the mod, unpacked into that folder (Windows only);</li>
 *   <li>an installed VLC in the platform's usual locations.</li>
 * </ol>
 */
public final class VlcRuntime {

    /** Classpath resource holding the bundled Windows runtime. */
    private static final String BUNDLED = "/cinemaclient/vlc-windows-x64.zip";

    private static VlcNative library;
    private static Pointer instance;
    private static Path home;
    private static String version;
    private static String failure;

    private VlcRuntime() {
    }

    // -- accessors --------------------------------------------------------------------------------

    /** The bound API, or {@code null} if nothing loaded. */
    public static VlcNative library() {
        return library;
    }

    public static Pointer instance() {
        return instance;
    }

    public static String version() {
        return version;
    }

    public static String failure() {
        return failure;
    }

    public static boolean available() {
        return library != null && instance != null;
    }

    // -- lifecycle --------------------------------------------------------------------------------

    /**
     * Locates VLC and brings up the single libVLC instance every stream shares.
     *
     * <p>Failure is logged and recorded in {@link #failure()}; the mod stays without VLC until it is fixed.</p>
     */
    public static synchronized void start(CinemaConfig config) {
        // Repeat calls after success do nothing. A call after a failure runs the whole search
        // again.
        if (available()) {
            return;
        }
        failure = null;

        home = locate(config);
        if (home == null) {
            failure = "no VLC runtime found - set 'vlc-path' in " + CinemaConfig.path()
                            + ", or install VLC, or drop a VideoLAN build into "
                            + directory().resolve("vlc");
            CinemaClient.LOGGER.warn(failure);
            return;
        }

        try {
            // libVLC is two libraries; the core is loaded first when present.
            Path core = home.resolve(coreName());
            if (Files.isRegularFile(core)) {
                // The core is loaded first by absolute path, so libvlc's dependency on it can
                // resolve to this copy instead of requiring the runtime on the system library
                // path.
                System.load(core.toString());
            }
            System.load(home.resolve(libraryName()).toString());
            // System.load above puts libvlc in the process. JNA opens the same path again to bind
            // the interface.
            library = Native.load(home.resolve(libraryName()).toString(), VlcNative.class);
        } catch (Throwable e) {
            library = null;
            failure = "could not load libVLC from " + home + ": " + e;
            CinemaClient.LOGGER.warn(failure);
            return;
        }

        String[] args = arguments(config);
        instance = library.libvlc_new(args.length, args);
        if (instance == null) {
            failure = "libVLC loaded from " + home + " but refused to start: " + errorMessage();
            // Clearing library keeps available() false. The native libraries loaded above stay in
            // the process, since Java cannot unload them.
            library = null;
            CinemaClient.LOGGER.warn(failure);
            return;
        }

        // A label with the runtime's path, not libVLC's own version string.
        version = "libVLC (" + home + ")";
        CinemaClient.LOGGER.info("Loaded {}", version);
    }

    public static synchronized void shutdown() {
        if (instance != null && library != null) {
            try {
                library.libvlc_release(instance);
            } catch (Throwable ignored) {
            }
        }
        instance = null;
        library = null;
        version = null;
    }

    /** libVLC's last error string, or a placeholder when there is none. */
    static String errorMessage() {
        try {
            String message = library == null ? null : library.libvlc_errmsg();
            return message == null ? "no detail" : message;
        } catch (Throwable e) {
            return "no detail";
        }
    }

    // -- arguments --------------------------------------------------------------------------------

    private static String[] arguments(CinemaConfig config) {
        // One configured millisecond value sets all three caches: network, live and file.
        List<String> args = new ArrayList<>(List.of(
                // No user interface.
                "--intf", "dummy",

                // None of the on-screen chrome.
                "--no-video-title-show",
                "--no-snapshot-preview",
                "--no-stats",
                "--no-osd",

                // No online metadata lookups and no log file.
                "--no-metadata-network-access",
                "--no-file-logging",

                // No Lua scripts.
                "--no-lua",

                // Reconnect if an HTTP stream drops.
                "--http-reconnect",

                "--network-caching=" + config.networkCachingMs,
                "--live-caching=" + config.networkCachingMs,
                "--file-caching=" + config.networkCachingMs
        ));

        if (!"none".equalsIgnoreCase(config.hwaccel)) {
            // "auto" expands to a Windows decoder list ending in "any". Any other value is passed
            // to libVLC as written.
            args.add("--avcodec-hw=" + ("auto".equalsIgnoreCase(config.hwaccel)
                    ? "d3d11va,dxva2,any" : config.hwaccel));
        } else {
            args.add("--avcodec-hw=none");
        }

        if (config.verbose) {
            // Level 2 is libVLC's debug verbosity.
            args.add("--verbose=2");
        } else {
            args.add("--quiet");
        }

        return args.toArray(String[]::new);
    }

    // -- location ---------------------------------------------------------------------------------

    private static Path locate(CinemaConfig config) {
        // 1. An explicit override wins over the automatic choices.
        String configured = config.vlcPath == null ? "" : config.vlcPath.trim();
        if (!configured.isEmpty()) {
            Path path = Path.of(configured);
            if (Files.isRegularFile(path)) {
                // A file path, such as libvlc.dll itself, is taken as its folder.
                path = path.getParent(); // they may have pointed at a file inside the runtime
            }
            if (looksComplete(path)) {
                return path;
            }
            CinemaClient.LOGGER.warn("vlc-path '{}' does not look like a VLC runtime (no {} beside a plugins folder)",
                    configured, libraryName());
        }

        // 2. A runtime already in the mod's folder in the game directory.
        Path bundled = directory().resolve("vlc");
        if (looksComplete(bundled)) {
            return bundled;
        }

        // 3. The runtime archive shipped inside the mod, unpacked into that folder.
        Path unpacked = unpack(bundled);
        if (unpacked != null) {
            return unpacked;
        }

        // 4. An installed VLC.
        for (Path candidate : installed()) {
            if (looksComplete(candidate)) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * A directory is usable if it holds the libVLC library and the plugins folder libVLC needs at runtime,
     * beside it or, as Debian and Ubuntu keep it, in vlc/plugins.
     */
    private static boolean looksComplete(Path directory) {
        // For example, a Windows install folder with libvlc.dll and plugins\, or
        // /usr/lib/x86_64-linux-gnu with libvlc.so.5 and vlc/plugins.
        return directory != null && Files.isDirectory(directory)
                && Files.isRegularFile(directory.resolve(libraryName()))
                && (Files.isDirectory(directory.resolve("plugins"))
                        || Files.isDirectory(directory.resolve("vlc").resolve("plugins")));
    }

    private static List<Path> installed() {
        List<Path> found = new ArrayList<>();
        if (windows()) {
            // ProgramW6432 often names the same folder as ProgramFiles. The duplicate candidate is
            // only checked twice.
            for (String variable : new String[]{"ProgramFiles", "ProgramFiles(x86)", "ProgramW6432"}) {
                String root = System.getenv(variable);
                if (root != null && !root.isBlank()) {
                    found.add(Path.of(root, "VideoLAN", "VLC"));
                }
            }
        } else if (mac()) {
            found.add(Path.of("/Applications/VLC.app/Contents/MacOS/lib"));
        } else {
            // Multiarch directory first, then the plain and lib64 layouts.
            found.add(Path.of("/usr/lib/x86_64-linux-gnu"));
            found.add(Path.of("/usr/lib"));
            found.add(Path.of("/usr/lib64"));
        }
        return found;
    }

    // -- bundled runtime --------------------------------------------------------------------------

    /**
     * Extracts the packaged VLC into the game directory. Returns the target if the result is a usable
     * runtime, otherwise null.
     */
    private static Path unpack(Path target) {
        if (!windows()) {
            // Only a Windows runtime is bundled.
            return null;
        }
        try (InputStream source = VlcRuntime.class.getResourceAsStream(BUNDLED)) {
            if (source == null) {
                return null;
            }

            // A sibling of the target, so the later move stays within one parent directory.
            Path partial = target.resolveSibling("vlc.unpacking");
            // Clears what an interrupted earlier unpack left behind.
            deleteTree(partial);
            Files.createDirectories(partial);

            Path archive = partial.resolve("payload.zip");
            // ZipFile needs random access to a real file, so the resource stream is copied out
            // first.
            Files.copy(source, archive, StandardCopyOption.REPLACE_EXISTING);
            extract(archive, partial);
            Files.deleteIfExists(archive);

            // Only once the whole tree unpacked cleanly does it get the real name, so a failed
            // extraction never leaves a half-copied runtime the next start would try to load.
            deleteTree(target);
            Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
            CinemaClient.LOGGER.info("Unpacked the bundled VLC runtime to {}", target);
            // An archive without the library or a plugins folder still leaves the tree in place.
            // The next start then fails step 2 and unpacks again.
            return looksComplete(target) ? target : null;
        } catch (IOException e) {
            CinemaClient.LOGGER.warn("Could not unpack the bundled VLC runtime to {}: {}", target, e.getMessage());
            return null;
        }
    }

    private static void extract(Path archive, Path into) throws IOException {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // normalize() resolves ".." before the check. An absolute entry name resolves to
                // itself and fails startsWith, which compares whole path components.
                Path destination = into.resolve(entry.getName()).normalize();
                // Refuse an entry that climbs out of the target directory (zip slip).
                if (!destination.startsWith(into)) {
                    throw new IOException("refusing to unpack outside the target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(destination);
                    continue;
                }
                // Archives may omit directory entries, so parents are created for every file.
                Files.createDirectories(destination.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse order sorts children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    private static Path directory() {
        return FabricLoader.getInstance().getGameDir().resolve("cinemaclient");
    }

    // -- platform ---------------------------------------------------------------------------------

    private static String libraryName() {
        if (windows()) {
            return "libvlc.dll";
        }
        // Exact sonames, because the unversioned libvlc.so link is often installed only with
        // development packages.
        return mac() ? "libvlc.dylib" : "libvlc.so.5";
    }

    private static String coreName() {
        if (windows()) {
            return "libvlccore.dll";
        }
        return mac() ? "libvlccore.dylib" : "libvlccore.so.9";
    }

    private static boolean windows() {
        return osName().contains("win");
    }

    private static boolean mac() {
        return osName().contains("mac") || osName().contains("darwin");
    }

    private static String osName() {
        // The empty default keeps the contains() checks from failing on null. An unrecognised name
        // falls through to the Linux names and paths.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    }
}
