package mobi.alriro.ffplayerlib.core;

/**
 * Reverses a clip into the project's reverse file in the background; the listener hears of it on
 * the main thread.
 */
public abstract class ReverseTask {
    protected ExportListener listener;

    public void setReverseListener(ExportListener listener) {
        this.listener = listener;
    }

    public abstract void start();

    /**
     * Stops and removes the part written.
     */
    public abstract void cancel();
}
