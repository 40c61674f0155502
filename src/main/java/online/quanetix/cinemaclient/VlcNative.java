package online.quanetix.cinemaclient;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * The slice of the libVLC C API this mod uses, declared by hand for JNA. Names and signatures follow
 * the libVLC headers (core + media_player + media). Everything here is a plain {@code int}/{@code long}/
 * {@code String}/{@code Pointer} so the same interface serves Windows, Linux and macOS once the right
 * shared library is loaded.
 *
 * <p>Callbacks are typed {@link Callback} interfaces rather than raw function pointers.</p>
 */
public interface VlcNative extends Library {

    // -- instance ---------------------------------------------------------------------------------

    Pointer libvlc_new(int argc, String[] argv);

    /**
     * libvlc_new takes argc and argv separately, so argc must equal argv.length. It returns null
     * when libVLC refuses to start.
     */
    void libvlc_release(Pointer instance);

    /**
     * Returns null when no error is recorded.
     */
    String libvlc_errmsg();

    // -- media ------------------------------------------------------------------------------------

    Pointer libvlc_media_new_location(Pointer instance, String url);

    /**
     * media_new_location takes a URL, media_new_path a local file path.
     */
    Pointer libvlc_media_new_path(Pointer instance, String path);

    void libvlc_media_add_option(Pointer media, String option);

    /**
     * The player made from a media keeps its own reference, so the media can be released once the
     * player exists.
     */
    void libvlc_media_release(Pointer media);

    // -- player -----------------------------------------------------------------------------------

    Pointer libvlc_media_player_new_from_media(Pointer media);

    void libvlc_media_player_release(Pointer player);

    int libvlc_media_player_play(Pointer player);

    /**
     * Nonzero pauses, zero resumes.
     */
    void libvlc_media_player_set_pause(Pointer player, int paused);

    void libvlc_media_player_stop(Pointer player);

    /**
     * libvlc_time_t is a 64-bit integer in milliseconds, so Java long matches it on every
     * platform, including Windows, where C long is 32 bits. Time and length are -1 when there is
     * no media.
     */
    long libvlc_media_player_get_time(Pointer player);

    void libvlc_media_player_set_time(Pointer player, long millis);

    long libvlc_media_player_get_length(Pointer player);

    /**
     * These C booleans come back as int: 0 is false, anything else true.
     */
    int libvlc_media_player_is_seekable(Pointer player);

    int libvlc_media_player_is_playing(Pointer player);

    int libvlc_media_player_get_state(Pointer player);

    // -- audio ------------------------------------------------------------------------------------

    int libvlc_audio_set_volume(Pointer player, int percent);

    void libvlc_audio_set_mute(Pointer player, int muted);

    /** Set a fixed PCM layout so decoded samples arrive in a known shape for the audio callback. */
    void libvlc_audio_set_format(Pointer player, String format, int rate, int channels);

    /** Takes ownership of decoded audio: libVLC hands samples to these callbacks instead of its own output. */
    void libvlc_audio_set_callbacks(Pointer player,
                                    AudioPlayCallback play,
                                    AudioPauseCallback pause,
                                    AudioResumeCallback resume,
                                    AudioFlushCallback flush,
                                    AudioDrainCallback drain,
                                    Pointer opaque);

    /**
     * Mutually exclusive with libvlc_audio_set_format: with these set, setup chooses the format
     * instead.
     */
    void libvlc_audio_set_format_callbacks(Pointer player,
                                           AudioSetupCallback setup,
                                           AudioCleanupCallback cleanup);

    // -- video (software render into RGBA) ------------------------------------------------------

    void libvlc_video_set_format_callbacks(Pointer player,
                                           VideoFormatCallback format,
                                           VideoCleanupCallback cleanup);

    /**
     * JNA frees a callback's native stub once the Java object is collected. Every callback passed
     * to the set_callbacks methods must stay strongly reachable while libVLC can still call it.
     */
    void libvlc_video_set_callbacks(Pointer player,
                                    LockCallback lock,
                                    UnlockCallback unlock,
                                    DisplayCallback display,
                                    Pointer opaque);

    // -- callback signatures ----------------------------------------------------------------------

    /**
     * {@code setup} may rewrite {@code format} (a {@code char[4]} FourCC) and the rate/channels;
     * {@link IntByReference} gives it the out-pointers the C signature demands.
     */
    interface AudioSetupCallback extends Callback {
        /**
         * Return 0 to accept the format; any other value stops audio playback.
         */
        int setup(PointerByReference opaque, Pointer format, IntByReference rate, IntByReference channels);
    }

    interface AudioCleanupCallback extends Callback {
        void cleanup(Pointer opaque);
    }

    interface AudioPlayCallback extends Callback {
        /**
         * pts is a 64-bit libVLC timestamp, so it maps to long.
         */
        void play(Pointer opaque, Pointer samples, int sampleCount, long pts);
    }

    interface AudioPauseCallback extends Callback {
        void pause(Pointer opaque, long pts);
    }

    interface AudioResumeCallback extends Callback {
        void resume(Pointer opaque, long pts);
    }

    interface AudioFlushCallback extends Callback {
        void flush(Pointer opaque, long pts);
    }

    interface AudioDrainCallback extends Callback {
        void drain(Pointer opaque);
    }

    /** The format callback writes its chosen size/pitch back through the reference arguments. */
    interface VideoFormatCallback extends Callback {
        /**
         * chroma is a char[4] FourCC. pitches and lines are C arrays with one entry per plane, so
         * they stay raw Pointers. The return value is the number of picture buffers; 0 stops
         * video.
         */
        int format(PointerByReference opaque, Pointer chroma, IntByReference width, IntByReference height,
                   Pointer pitches, Pointer lines);
    }

    interface VideoCleanupCallback extends Callback {
        void cleanup(Pointer opaque);
    }

    /** Write one plane address into {@code planes[0]} and return the picture handle. */
    interface LockCallback extends Callback {
        /**
         * Only planes[0] is written through the reference, which fits a single-plane packed
         * format.
         */
        Pointer lock(Pointer opaque, PointerByReference planes);
    }

    interface UnlockCallback extends Callback {
        void unlock(Pointer opaque, Pointer picture, Pointer planes);
    }

    interface DisplayCallback extends Callback {
        /**
         * picture is the handle lock returned for this frame.
         */
        void display(Pointer opaque, Pointer picture);
    }

    // -- state constants --------------------------------------------------------------------------

    /** Values of {@code libvlc_state_t}. */
    final class State {
        public static final int NOTHING_SPECIAL = 0;
        public static final int OPENING = 1;
        public static final int BUFFERING = 2;
        public static final int PLAYING = 3;
        public static final int PAUSED = 4;
        public static final int STOPPED = 5;
        public static final int ENDED = 6;
        public static final int ERROR = 7;

        private State() {
        }

        /**
         * Values outside 0..7 still give a readable name, with the number kept.
         */
        static String name(int state) {
            return switch (state) {
                case NOTHING_SPECIAL -> "idle";
                case OPENING -> "opening";
                case BUFFERING -> "buffering";
                case PLAYING -> "playing";
                case PAUSED -> "paused";
                case STOPPED -> "stopped";
                case ENDED -> "ended";
                case ERROR -> "error";
                default -> "unknown(" + state + ")";
            };
        }
    }
}
