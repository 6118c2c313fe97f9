package mobi.alriro.ffplayerlib.resource;

import android.graphics.Bitmap;

import mobi.alriro.lib.resource.BaseRes;

/**
 * An image resource.
 */
public class ImageRes extends BaseRes {

    /**
     * The image from where it is kept.
     */
    public Bitmap getLocalBitmap() {
        return getIconBitmap();
    }
}
