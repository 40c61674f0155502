package online.quanetix.cinemaclient;

import com.mojang.blaze3d.platform.NativeImage;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryUtil;

/**
 * One screen's video and audio, played through libVLC.
 *
 * <p>The stream joins the movie at the position the server clock implies and
 * seeks back whenever playback drifts too far from it. Video is decoded
 * straight into the memory of a Minecraft texture and uploaded on the render
 * thread. With positional audio available, samples are taken through amem and
 * handed to {@link SpatialAudio}; otherwise libVLC's own volume follows the
 * listener's distance.
 */
final class VlcVideoStream implements AutoCloseable {

    /** Drift up to this much is tolerated before seeking. */
    private static final long RESYNC_THRESHOLD_MS = 2_000L;

    /**
     * Minimum time between seeks. libVLC's seek is asynchronous, so right after
     * one its clock is not yet trustworthy.
     */
    private static final long SEEK_SETTLE_MS = 3_000L;

    /** With no decoded frame for this long, the feed is considered dead. */
    private static final long STALL_MS = 15_000L;

    /** How long to wait between reopen attempts. */
    private static final long REOPEN_COOLDOWN_MS = 5_000L;

    /**
     * Picture identifier returned from lock() when libVLC was granted the pixel
     * buffer, so unlock() knows to release {@link #pixelLock}.
     */
    private static final Pointer WROTE = new Pointer(1L);

    /** Reopen attempts before the stream gives up. */
    private static final int MAX_REOPENS = 3;

    /** What shows on a screen with no URL set - idle-screen.png from the mod jar. */
    private static final String IDLE_IMAGE = "/cinemaclient/idle-screen.png";

    private final CinemaConfig config;
    private final ScreenState screen;

    private int width;
    private int height;
    private final boolean idle;
    private final Identifier textureId;

    /** Takes decoded audio in whatever size VLC chooses and plays it in fixed ones. */
    private final AudioFrames audio = new AudioFrames();

    /** Whether audio goes through amem to SpatialAudio. */
    private boolean spatial;

    // Held in fields so the callbacks stay reachable while libVLC holds them.
    private final VlcNative.VideoFormatCallback formatCallback = this::format;
    private final VlcNative.VideoCleanupCallback cleanupCallback = this::cleanup;
    private final VlcNative.LockCallback lockCallback = this::lock;
    private final VlcNative.UnlockCallback unlockCallback = this::unlock;
    private final VlcNative.DisplayCallback displayCallback = this::display;

    private final VlcNative.AudioSetupCallback audioSetupCallback = this::audioSetup;
    private final VlcNative.AudioCleanupCallback audioCleanupCallback = data -> { };
    private final VlcNative.AudioPlayCallback audioPlayCallback = this::audioPlay;
    private final VlcNative.AudioPauseCallback audioPauseCallback = (data, pts) -> { };
    private final VlcNative.AudioResumeCallback audioResumeCallback = (data, pts) -> { };
    private final VlcNative.AudioFlushCallback audioFlushCallback = (data, pts) -> audio.flush();
    private final VlcNative.AudioDrainCallback audioDrainCallback = data -> { };

    /**
     * Guards the pixel buffer: held by libVLC between lock() and unlock(), by
     * {@link #upload()} on the render thread, and briefly during teardown.
     */
    private final Semaphore pixelLock = new Semaphore(1);

    private DynamicTexture texture;

    /** The texture's own pixel buffer, which libVLC decodes into. Null for the standby image. */
    private NativeImage image;

    /** Address of {@link #image}'s memory as handed to libVLC, or null. */
    private Pointer pixels;

    /** Where libVLC decodes a picture that was not granted the pixel buffer; never shown. */
    private Memory discard;

    private Pointer media;
    private Pointer player;

    private volatile boolean closed;
    private volatile boolean frameReady;
    private volatile boolean hasFrame;
    private volatile String failure;
    private volatile long framesDecoded;

    private long lastFrameMs;
    private long lastSeekMs;
    /** Where we last seeked, so a seek still taking effect is not repeated. */
    private long seekTargetMs = -1L;
    private long nextReopenAllowedMs;
    private int reopens;
    /** Whether a flat stream has already been reopened for positional audio. */
    private boolean audioUpgraded;
    private volatile boolean acceptingAudio;
    private volatile long skippedWrites;
    private volatile int audioChannels = 1;
    private volatile int audioRate = SpatialAudio.SAMPLE_RATE;

    // Sampled once a second for the measured decode rate.
    private long decodedAtWindowStart;
    private long windowStartedMs;
    private volatile String measured = "measuring...";

    VlcVideoStream(CinemaConfig config, ScreenState screen) {
        this.config = config;
        this.screen = screen;
        // A screen with no URL shows the standby image.
        this.idle = screen.url.isBlank();
        this.textureId = Identifier.fromNamespaceAndPath("cinemaclient",
                "screen/" + screen.id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_"));

        if (idle) {
            // Placeholder size; standbyFrame() takes the image's own.
            this.width = 64;
            this.height = 36;
            return;
        }

        // The decode budget shrinks from the max to the min resolution as the
        // screen's longest side grows from sharpBlocks to softBlocks.
        double blocksWide = screen.blocksWide();
        double blocksHigh = screen.blocksHigh();
        double longest = Math.max(blocksWide, blocksHigh);
        // t runs from 0 at sharpBlocks to 1 at softBlocks. With sharpBlocks 4, softBlocks 12 and a
        // longest side of 8 blocks, t is 0.5 and a 1920 to 640 width range gives a 1280 budget.
        // The divisor is at least 1 so equal limits do not divide by zero.
        double t = Math.clamp((longest - config.sharpBlocks)
                / Math.max(1, config.softBlocks - config.sharpBlocks), 0.0, 1.0);
        int budgetWidth = (int) Math.round(config.maxWidth + (config.minWidth - config.maxWidth) * t);
        int budgetHeight = (int) Math.round(config.maxHeight + (config.minHeight - config.maxHeight) * t);

        // Fit the screen's own aspect ratio inside the budget.
        double perBlock = Math.min(budgetWidth / blocksWide, budgetHeight / blocksHigh);
        // Clamped before rounding to even; both upper bounds are even, so the result never exceeds
        // them.
        this.width = even(Math.clamp((int) Math.round(blocksWide * perBlock), 16, 3840));
        this.height = even(Math.clamp((int) Math.round(blocksHigh * perBlock), 16, 2160));
    }

    String id() {
        return screen.id;
    }

    ScreenState screen() {
        return screen;
    }

    boolean isIdle() {
        return idle;
    }

    Identifier textureId() {
        return textureId;
    }

    /** True once there is something worth drawing. */
    boolean ready() {
        return hasFrame && texture != null;
    }

    /** A reason this stream can never work, or null while it can. */
    String failure() {
        return failure;
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    String measured() {
        return measured;
    }

    synchronized List<String> diagnostics() {
        return new ArrayList<>(diagnostics);
    }

    /**
     * Creates the media and the player and starts playback at the position the
     * server clock implies.
     *
     * @param serverNow server time, in milliseconds
     */
    void start(long serverNow) {
        if (idle) {
            standbyFrame();
            return;
        }
        VlcNative vlc = VlcRuntime.library();
        Pointer instance = VlcRuntime.instance();
        if (vlc == null || instance == null) {
            failure = "no VLC runtime: " + VlcRuntime.failure();
            return;
        }

        if (player != null) {
            // A previous player is torn down rather than orphaned.
            CinemaClient.LOGGER.warn("[{}] start() found a player already running; releasing it first",
                    screen.id);
            releaseNative();
        }

        String url = screen.url;
        media = url.contains("://")
                ? vlc.libvlc_media_new_location(instance, url)
                : vlc.libvlc_media_new_path(instance, url);
        if (media == null) {
            failure = "libVLC could not open " + url + ": " + VlcRuntime.errorMessage();
            return;
        }

        // Join the movie where the group is, not at the top.
        long offset = Math.max(0L, serverNow - screen.startedAt);
        if (offset > 0L) {
            // The option is in whole seconds; the sub-second remainder is left for drift
            // correction, which tolerates up to 2,000 ms.
            vlc.libvlc_media_add_option(media, ":start-time=" + (offset / 1000));
        }
        // Do not look for subtitle files next to the media.
        vlc.libvlc_media_add_option(media, ":no-sub-autodetect-file");
        if (!config.audio) {
            vlc.libvlc_media_add_option(media, ":no-audio");
        }

        // With positional audio, samples are taken through the amem callbacks
        // and played by SpatialAudio instead of a sound device.
        spatial = config.audio && SpatialAudio.available();
        if (spatial) {
            vlc.libvlc_media_add_option(media, ":aout=amem");
        }

        player = vlc.libvlc_media_player_new_from_media(media);
        if (player == null) {
            failure = "libVLC could not create a player: " + VlcRuntime.errorMessage();
            releaseNative();
            return;
        }

        ensureTexture();
        vlc.libvlc_video_set_format_callbacks(player, formatCallback, cleanupCallback);
        vlc.libvlc_video_set_callbacks(player, lockCallback, unlockCallback,
                displayCallback, null);

        if (spatial) {
            vlc.libvlc_audio_set_format_callbacks(player, audioSetupCallback, audioCleanupCallback);
            vlc.libvlc_audio_set_callbacks(player, audioPlayCallback, audioPauseCallback,
                    audioResumeCallback, audioFlushCallback, audioDrainCallback, null);
        } else {
            // Flat audio starts silent; updateListener() sets the volume.
            vlc.libvlc_audio_set_volume(player, 0);
        }

        lastFrameMs = System.currentTimeMillis();
        windowStartedMs = lastFrameMs;

        if (vlc.libvlc_media_player_play(player) != 0) {
            failure = "libVLC refused to play " + url + ": " + VlcRuntime.errorMessage();
            releaseNative();
            return;
        }
        // Audio is only accepted once playback has started.
        acceptingAudio = true;
    }

    /**
     * Advances the stream once per client tick: uploads a new frame, follows
     * pausing, corrects drift and reopens a failed or stalled player.
     *
     * @return false once this stream has failed
     */
    boolean tick(long serverNow) {
        if (closed || failure != null) {
            // A closed stream without a failure reports alive; a failed one reports false.
            return failure == null;
        }
        if (idle) {
            // The standby image is a still; there is nothing to play or correct.
            return true;
        }
        VlcNative vlc = VlcRuntime.library();
        if (vlc == null || player == null) {
            return false;
        }

        if (frameReady) {
            upload();
            lastFrameMs = System.currentTimeMillis();
            // Frames flow again, so a later stall gets its own reopen attempts.
            reopens = 0;
        }
        int state = vlc.libvlc_media_player_get_state(player);
        if (state == VlcNative.State.ERROR) {
            return reopen(serverNow, "libVLC reported an error: "
                    + VlcRuntime.errorMessage());
        }
        if (state == VlcNative.State.ENDED) {
            // An ended movie is left as is; it is neither reopened nor counted as stalled.
            return true;
        }

        // Pause with the screen or with the game.
        boolean shouldPause = screen.paused || Minecraft.getInstance().isPaused();
        // Sent every unpaused and paused tick alike, so the player follows the current state.
        vlc.libvlc_media_player_set_pause(player, shouldPause ? 1 : 0);
        if (shouldPause) {
            // A pause is no stall: the stall clock starts again when playback does.
            lastFrameMs = System.currentTimeMillis();
            // While paused the stream reports alive only if it has shown a frame.
            return hasFrame;
        }

        // Positional audio became available after this stream started flat;
        // reopen once to switch over.
        if (!spatial && config.audio && !audioUpgraded && SpatialAudio.available()) {
            // Set before reopening so the switch happens at most once, even if the reopen fails.
            audioUpgraded = true;
            return reopen(serverNow, "voice chat connected - switching to positional audio");
        }

        correctDrift(vlc, serverNow);
        measureDecodeRate();

        // A playing stream that has stopped producing frames is reopened.
        long silentFor = System.currentTimeMillis() - lastFrameMs;
        if (state == VlcNative.State.PLAYING && silentFor > STALL_MS) {
            return reopen(serverNow, "no frame for " + silentFor + " ms");
        }
        return true;
    }

    /** Seeks when libVLC's clock and the group's have diverged enough to notice. */
    private void correctDrift(VlcNative vlc, long serverNow) {
        // A live stream has no clock to be wrong about.
        if (vlc.libvlc_media_player_is_seekable(player) == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // Within 3,000 ms of the last seek the player's time may still show the old position, so
        // no drift is judged.
        if (now - lastSeekMs < SEEK_SETTLE_MS) {
            return;
        }
        long actual = vlc.libvlc_media_player_get_time(player);
        // A negative time means libVLC has no position yet.
        if (actual < 0L) {
            return;
        }
        long expected = Math.max(0L, serverNow - screen.startedAt);
        long length = vlc.libvlc_media_player_get_length(player);
        if (length > 0L) {
            // A looping movie wraps around its length: 125,000 ms since the start on a 120,000 ms
            // movie expects 5,000 ms.
            expected = Math.floorMod(expected, length);
        }
        if (Math.abs(expected - actual) <= RESYNC_THRESHOLD_MS) {
            return;
        }

        // Don't seek again toward the target of an earlier seek.
        if (seekTargetMs >= 0L && Math.abs(expected - seekTargetMs) <= RESYNC_THRESHOLD_MS) {
            return;
        }

        note("seek " + actual + " -> " + expected + " ms");
        vlc.libvlc_media_player_set_time(player, expected);
        seekTargetMs = expected;
        lastSeekMs = now;
    }

    /** Tears the player down and opens it again. */
    private boolean reopen(long serverNow, String why) {
        long now = System.currentTimeMillis();
        if (now < nextReopenAllowedMs) {
            // Still within the cooldown: the stream counts as alive and the attempt waits for a
            // later tick.
            return true;
        }
        // Counted before the check, so the fourth attempt without a decoded frame in between fails
        // the stream; tick() resets the count whenever a frame is uploaded.
        reopens++;
        if (reopens > MAX_REOPENS) {
            failure = "gave up after " + MAX_REOPENS + " attempts (" + why + ")";
            return false;
        }
        CinemaClient.LOGGER.info("[{}] reopening: {}", screen.id, why);
        note("reopen: " + why);
        releaseNative();
        start(serverNow);
        // The cooldown starts after start() returns, so a slow open does not use up the wait.
        nextReopenAllowedMs = System.currentTimeMillis() + REOPEN_COOLDOWN_MS;
        // A fresh stall clock, so the new player gets a full STALL_MS before it counts as stalled.
        lastFrameMs = System.currentTimeMillis();
        return failure == null;
    }

    // ----- listener -----------------------------------------------------------

    /**
     * Places the screen's sound for positional audio, or sets libVLC's volume
     * from the listener's distance.
     */
    void updateListener(double distance, float masterVolume) {
        if (idle) {
            return;
        }
        if (spatial) {
            SpatialAudio.place(screen.id,
                    screen.centreX(), screen.centreY(), screen.centreZ(),
                    (float) config.audioMaxDistance);
            return;
        }
        // Flat audio: quadratic falloff to silence at audioMaxDistance.
        VlcNative vlc = VlcRuntime.library();
        if (vlc == null || player == null) {
            return;
        }
        double falloff = Math.clamp(1.0 - distance / config.audioMaxDistance, 0.0, 1.0);
        // Quadratic falloff: at 16 blocks with a 32 block maximum falloff is 0.5, so with master
        // volume 1.0 the volume is 25.
        int volume = (int) Math.round(falloff * falloff * masterVolume * 100.0);
        vlc.libvlc_audio_set_volume(player, Math.clamp(volume, 0, 100));
    }

    // ----- video callbacks ----------------------------------------------------

    /** libVLC is told to decode into RGBA at the texture's size. */
    private int format(PointerByReference opaque, Pointer chroma, IntByReference widthRef,
                       IntByReference heightRef, Pointer pitches, Pointer lines) {
        try {
            chroma.write(0L, new byte[] {'R', 'G', 'B', 'A'}, 0, 4);
            widthRef.setValue(width);
            heightRef.setValue(height);
            // One packed plane: each row is width * 4 bytes with no padding, e.g. 5,120 bytes at
            // 1280 wide.
            pitches.setInt(0L, width * 4);
            lines.setInt(0L, height);
            // A return of 0 refuses the format; the failure is recorded for tick() to report.
            return 1;
        } catch (Throwable refused) {
            failure = "could not negotiate a decode format: " + refused;
            return 0;
        }
    }

    private void cleanup(Pointer opaque) {
        // Nothing to free: the pixel buffer belongs to the texture.
    }

    private Pointer lock(Pointer opaque, PointerByReference planes) {
        // Hand libVLC the pixel buffer only while holding pixelLock; otherwise
        // it writes into the discard buffer and the picture is skipped.
        boolean acquired = false;
        try {
            acquired = pixelLock.tryAcquire(1, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        // pixels is read only after the lock attempt, so once close() has cleared it while holding
        // pixelLock, any later picture goes to the discard buffer instead of freed texture memory.
        Pointer target = pixels;
        if (acquired && target != null) {
            planes.setValue(target);
            // The marker comes back to unlock() as its picture argument; a null return marks a
            // picture that holds no permit.
            return WROTE;
        }
        if (acquired) {
            pixelLock.release();
        }
        if (discard == null) {
            // Allocated once at the decode size, width * height * 4 bytes, e.g. 1280 x 720 gives
            // 3,686,400 bytes.
            discard = new Memory((long) width * height * 4);
        }
        planes.setValue(discard);
        skippedWrites++;
        return null;
    }

    private void unlock(Pointer opaque, Pointer picture, Pointer planes) {
        // Only a picture that was granted the buffer holds the lock.
        if (WROTE.equals(picture)) {
            pixelLock.release();
        }
    }

    private void display(Pointer opaque, Pointer picture) {
        // Freshness only. upload() happens on the render thread.
        framesDecoded++;
        frameReady = true;
    }

    // ----- audio --------------------------------------------------------------

    /** Asks amem for signed 16-bit native-endian samples, 48 kHz mono. */
    private int audioSetup(PointerByReference data, Pointer format,
                           IntByReference rate, IntByReference channels) {
        try {
            format.write(0L, new byte[] {'S', '1', '6', 'N'}, 0, 4);
            rate.setValue(SpatialAudio.SAMPLE_RATE);
            channels.setValue(1);
            // Read back after being set, so the stream logs and slices by the values in the
            // references.
            audioChannels = Math.max(1, channels.getValue());
            audioRate = Math.max(1, rate.getValue());
            CinemaClient.LOGGER.info("[{}] audio negotiated: {} Hz, {} channel(s)",
                    screen.id, audioRate, audioChannels);
            // 0 accepts the format; -1 refuses it and libVLC gets no amem output.
            return 0;
        } catch (Throwable refused) {
            return -1;
        }
    }

    private void audioPlay(Pointer data, Pointer samples, int count, long pts) {
        if (closed || !acceptingAudio || count <= 0) {
            return;
        }
        try {
            int channels = audioChannels;
            // count is frames per channel, so stereo reads twice as many shorts.
            short[] block = samples.getShortArray(0L, count * channels);
            // Positional audio is mono; other layouts are averaged down.
            audio.accept(channels == 1 ? block : downmix(block, count, channels), screen.id);
        } catch (Throwable e) {
            // Losing an audio frame is fine.
        }
    }

    /** Averages interleaved channels down to one. */
    private static short[] downmix(short[] block, int frames, int channels) {
        short[] mono = new short[frames];
        for (int frame = 0; frame < frames; frame++) {
            int total = 0;
            int base = frame * channels;
            for (int channel = 0; channel < channels; channel++) {
                // Summing in an int cannot overflow for real channel counts, and the average of
                // shorts stays within short range; division truncates toward zero, so -32768 and
                // 32767 average to 0.
                total += block[base + channel];
            }
            mono[frame] = (short) Math.clamp(total / channels, Short.MIN_VALUE, Short.MAX_VALUE);
        }
        return mono;
    }

    /**
     * Regroups decoded samples, which arrive in whatever counts libVLC chooses,
     * into fixed frames of 960 samples for {@link SpatialAudio}.
     */
    private static final class AudioFrames {
        private final short[] pending = new short[SpatialAudio.FRAME_SAMPLES];
        private int filled;

        synchronized void accept(short[] incoming, String screenId) {
            int offset = 0;
            while (offset < incoming.length) {
                int take = Math.min(pending.length - filled, incoming.length - offset);
                System.arraycopy(incoming, offset, pending, filled, take);
                filled += take;
                offset += take;
                if (filled == pending.length) {
                    // pending is reused for the next frame, so a copy is handed on. 2,000 incoming
                    // samples into an empty frame play two frames of 960 and keep 80.
                    SpatialAudio.play(screenId, pending.clone());
                    filled = 0;
                }
            }
        }

        /**
         * Called from libVLC's flush callback on a seek and from teardown, so stale samples are
         * not joined to new ones.
         */
        synchronized void flush() {
            // Drops the partly filled frame.
            filled = 0;
        }
    }

    // ----- Minecraft upload ---------------------------------------------------

    private void upload() {
        if (texture == null) {
            return;
        }
        // Same lock the decode thread takes around its writes, so a frame is
        // never uploaded while libVLC is writing into it.
        boolean acquired;
        try {
            // The render thread waits at most 5 ms; a busy decoder costs one skipped frame rather
            // than a stall.
            acquired = pixelLock.tryAcquire(5, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return;
        }
        if (!acquired) {
            // libVLC is mid-write. Skip this frame and take the next one
            return;
        }
        try {
            // Cleared inside the lock, before the upload: a picture completed afterwards sets it
            // again and is uploaded on a later tick.
            frameReady = false;
            texture.upload();
            hasFrame = true;
        } catch (Throwable cannotUpload) {
            // A failed upload ends the stream at the next tick.
            failure = "could not upload a frame: " + cannotUpload;
        } finally {
            pixelLock.release();
        }
    }

    // ----- texture ------------------------------------------------------------

    /** Creates and registers the texture libVLC decodes into. */
    private void ensureTexture() {
        if (texture != null) {
            return;
        }
        texture = new DynamicTexture("cinema/" + screen.id, width, height, false);
        image = texture.getPixels();
        pixels = image == null ? null : new Pointer(image.getPointer());

        // Registered even without pixel memory, so the texture id always resolves.
        Minecraft.getInstance().getTextureManager().register(textureId, texture);

        if (pixels == null) {
            failure = "Minecraft gave the screen texture no memory to decode into";
        }
    }

    /**
     * Shows the idle image from the mod jar on a screen with no URL, falling
     * back to a black frame when it cannot be loaded.
     */
    private void standbyFrame() {
        try (InputStream in = VlcVideoStream.class.getResourceAsStream(IDLE_IMAGE)) {
            if (in == null) {
                CinemaClient.LOGGER.warn("Standby image {} is missing from the jar.", IDLE_IMAGE);
                ensureTexture();
                blackFrame();
                return;
            }

            NativeImage standby = NativeImage.read(in);
            // The standby texture takes the image's own size, replacing the 64 x 36 placeholder.
            this.width = standby.getWidth();
            this.height = standby.getHeight();

            // The standby image belongs to this texture; image and pixels stay null so no decoder
            // or blackFrame() ever writes into it.
            texture = new DynamicTexture(() -> "cinema/" + screen.id, standby);
            image = null;
            pixels = null;
            Minecraft.getInstance().getTextureManager().register(textureId, texture);

            texture.upload();
            hasFrame = true;
            CinemaClient.LOGGER.info("[{}] standby card shown ({}x{})",
                    screen.id, width, height);
        } catch (Throwable cannotLoad) {
            CinemaClient.LOGGER.warn("Could not show the standby image: {}", cannotLoad.toString());
            ensureTexture();
            blackFrame();
        }
    }

    /** Used when the standby image cannot be had: the screen stays black, not dead. */
    private void blackFrame() {
        if (texture == null || image == null) {
            return;
        }
        // Does not wait: if the lock is held the screen is left as it is.
        if (!pixelLock.tryAcquire()) {
            return;
        }
        try {
            ByteBuffer buffer = MemoryUtil.memByteBuffer(image.getPointer(), width * height * 4);
            for (int i = 0; i < width * height; i++) {
                buffer.put(i * 4, (byte) 0);
                buffer.put(i * 4 + 1, (byte) 0);
                buffer.put(i * 4 + 2, (byte) 0);
                // Alpha 0xFF keeps the black opaque.
                buffer.put(i * 4 + 3, (byte) 0xFF);
            }
            texture.upload();
            hasFrame = true;
        } finally {
            pixelLock.release();
        }
    }

    // ----- bookkeeping --------------------------------------------------------

    private void measureDecodeRate() {
        long now = System.currentTimeMillis();
        long elapsed = now - windowStartedMs;
        if (elapsed < 1_000L) {
            return;
        }
        long decoded = framesDecoded;
        // e.g. 90 frames over 3,000 ms gives 30.0 fps.
        double fps = (decoded - decodedAtWindowStart) * 1_000.0 / elapsed;
        measured = String.format(Locale.ROOT,
                "%.1f fps decoded, %dx%d, %s (%d Hz x%d), %d skipped",
                fps, width, height,
                spatial ? "3D audio" : "flat audio",
                audioRate, audioChannels, skippedWrites);
        decodedAtWindowStart = decoded;
        windowStartedMs = now;
    }

    private final Deque<String> diagnostics = new ArrayDeque<>();

    private synchronized void note(String line) {
        diagnostics.addLast(line);
        // Only the latest 8 entries are kept.
        while (diagnostics.size() > 8) {
            diagnostics.removeFirst();
        }
    }

    /** Rounds a dimension up to the next even number. */
    private static int even(int value) {
        // e.g. 721 becomes 722; even values pass through.
        return value % 2 == 0 ? value : value + 1;
    }

    // ----- teardown ------------------------------------------------------------

    /**
     * Runs one step of teardown, logging rather than propagating any failure,
     * so the later steps still run.
     */
    private void step(String what, Runnable action) {
        try {
            action.run();
        } catch (Throwable failed) {
            CinemaClient.LOGGER.warn("[{}] teardown step '{}' failed: {}",
                    screen.id, what, failed.toString());
        }
    }

    private void releaseNative() {
        VlcNative vlc = VlcRuntime.library();
        Pointer current = player;
        // Cleared first, so tick() and updateListener() stop using the player while it goes down.
        player = null;
        acceptingAudio = false;
        if (vlc != null && current != null) {
            // Mute and detach the callbacks before stopping, so nothing calls
            // back into this stream while the player goes down.
            step("mute", () -> vlc.libvlc_audio_set_mute(current, 1));
            step("detach audio", () -> vlc.libvlc_audio_set_callbacks(current,
                    null, null, null, null, null, null));
            step("detach video", () -> vlc.libvlc_video_set_callbacks(current,
                    null, null, null, null));
            step("stop", () -> vlc.libvlc_media_player_stop(current));

            // Wait a bounded time for a write still in progress to finish.
            try {
                // Taken and given straight back: this only waits up to 500 ms for a picture that
                // was granted the buffer to be unlocked.
                if (pixelLock.tryAcquire(500, TimeUnit.MILLISECONDS)) {
                    pixelLock.release();
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }

            // Released only after the wait, so the player outlives any write still in flight.
            step("release", () -> vlc.libvlc_media_player_release(current));
        }
        if (vlc != null && media != null) {
            try { vlc.libvlc_media_release(media); } catch (Throwable e) { /* best effort during teardown */ }
        }
        media = null;
        frameReady = false;
        // A partly filled frame from the old player is not joined to the next one.
        audio.flush();
        if (spatial) {
            SpatialAudio.stop(screen.id);
        }
    }

    @Override
    public void close() {
        closed = true;
        releaseNative();
        // Drop the address before the texture's memory is freed, and free it
        // only while holding the same lock lock() takes.
        pixels = null;

        boolean acquired = false;
        try {
            acquired = pixelLock.tryAcquire(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        try {
            image = null;
            if (texture != null) {
                // Unregistered before the texture is closed, so the texture id no longer resolves
                // to freed memory.
                Minecraft.getInstance().getTextureManager().release(textureId);
                texture.close();
                texture = null;
            }
        } finally {
            if (acquired) {
                pixelLock.release();
            }
        }
        hasFrame = false;
    }
}
