package mobi.alriro.ffplayerlib.core;

/**
 * A video or photo on the device, as the gallery lists it.
 */
public class VideoItem {
    private final String path;
    private final String dateTaken;
    private final boolean image;
    private boolean thumbnailValid;

    public VideoItem(String path, String dateTaken, boolean image) {
        this.path = path;
        this.dateTaken = dateTaken;
        this.image = image;
    }

    public String getPath() {
        return path;
    }

    /**
     * Epoch ms, as digits.
     */
    public String getDateTaken() {
        return dateTaken;
    }

    public boolean isImage() {
        return image;
    }

    public void setThumbnailValid(boolean thumbnailValid) {
        this.thumbnailValid = thumbnailValid;
    }
}
