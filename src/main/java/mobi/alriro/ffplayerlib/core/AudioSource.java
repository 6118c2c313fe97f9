/*
 * Holds a sound file's path, which stays null until setPath is called.
 */
package mobi.alriro.ffplayerlib.core;

/**
 * A sound file.
 */
public class AudioSource {
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
