package mobi.alriro.ffplayerlib.core;

/**
 * Told when the player moves on to another clip; on the player's thread.
 */
public interface PlayerListener {
    void onClipChanged(VideoClip oldClip, VideoClip newClip);
}
