package mobi.alriro.ffplayerlib.core;

import java.io.File;

/**
 * A picked video or photo, handed to the screen that uses it as JSON.
 */
public class VideoInfo {
    private String path;
    private boolean image;
    private String name;

    public VideoInfo(VideoItem item) {
        path = item.getPath();
        image = item.isImage();
        name = new File(path).getName();
    }

    public String getPath() {
        return path;
    }

    public boolean isImage() {
        return image;
    }

    /**
     * The file's name, with its extension.
     */
    public String getName() {
        return name;
    }
}
