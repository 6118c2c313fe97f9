package mobi.alriro.ffplayerlib.core;

import java.io.File;

/**
 * A gallery item with its length.
 */
public class VideoItemInfo extends VideoItem {
    private final long duration;

    public VideoItemInfo(String path, String dateTaken, boolean image, long duration) {
        super(path, dateTaken, image);
        this.duration = duration;
    }

    public boolean isFileExist() {
        return new File(getPath()).exists();
    }

    /**
     * In ms; 0 for a photo.
     */
    public long getDuration() {
        return duration;
    }
}
