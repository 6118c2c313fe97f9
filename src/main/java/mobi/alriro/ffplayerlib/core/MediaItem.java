package mobi.alriro.ffplayerlib.core;

/**
 * A movie or sound file that the app saved, as MediaStore lists it.
 */
public class MediaItem {
    private final String path;
    private String fileName, modifiedTime;
    private boolean video, thumbnailLoaded;

    /**
     * MediaStore's row: of its id, title, album, artist, display name, type, size and length, the
     * app keeps the path.
     */
    public MediaItem(int id, String title, String album, String artist, String displayName,
                     String mimeType, String path, long size, long duration) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Epoch ms, as digits.
     */
    public String getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(String modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public void setThumbnailLoaded(boolean thumbnailLoaded) {
        this.thumbnailLoaded = thumbnailLoaded;
    }
}
