package mobi.alriro.ffplayerlib.tools;

/**
 * How a clip is reversed.
 */
public class VideoReverse {

    /**
     * The reversed clip alone, reversed then as it was, or as it was then reversed.
     */
    public enum ReverseMode {
        REVERSE, REVERSE_ORIGINAL, ORIGINAL_REVERSE
    }

    /**
     * The project's music, the clip's own sound (reversed where the picture is), or none.
     */
    public enum AudioMode {
        ADD_MUSIC, REVERSE, NONE
    }

    /**
     * Whether a reversal is going on.
     */
    public enum ReverseStatus {
        NONE, REVERSE
    }
}
