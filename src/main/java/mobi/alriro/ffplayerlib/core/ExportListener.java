package mobi.alriro.ffplayerlib.core;

/**
 * Told how a save goes, on the main thread.
 */
public interface ExportListener {
    void onStart();

    /**
     * From 0 to 1000.
     */
    void onProgress(int progress);

    /**
     * The file is whole.
     */
    void onFinish();

    void onError();
}
