package mobi.alriro.ffplayerlib.resource;

import android.graphics.Bitmap;

/**
 * A project background.
 */
public class FfResource extends ImageRes {

    /**
     * The picture drawn behind the video.
     */
    public Bitmap getBitmap() {
        return getIconBitmap();
    }
}
