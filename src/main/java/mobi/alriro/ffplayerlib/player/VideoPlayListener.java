package mobi.alriro.ffplayerlib.player;

/**
 * Told what the player does, on the main thread. Each callback does nothing unless overridden.
 */
public abstract class VideoPlayListener {

    public void onStop() {
    }

    public void onPrepared() {
    }

    /**
     * After a seek, with the global frame index reached.
     */
    public void onSeek(int progress) {
    }

    /**
     * Per frame shown while playing: the project time in ms and the time as text.
     */
    public void onPlayProgress(long time, String timeText) {
    }

    /**
     * The sound's level, 0 to 100, and in decibels below full scale.
     */
    public void onVolumeChanged(int volume, double decibel) {
    }

    public void onPause() {
    }

    /**
     * Once the project has played to its end.
     */
    public void onPlayEnd() {
    }
}
