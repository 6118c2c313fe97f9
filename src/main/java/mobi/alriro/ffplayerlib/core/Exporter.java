package mobi.alriro.ffplayerlib.core;

/**
 * Saves a project into a file in the background.
 */
public interface Exporter {
    void export(ExportListener listener);

    /**
     * Stops the save and removes the part written.
     */
    void cancel();
}
