package mobi.alriro.lib.bitmap;

import android.graphics.Bitmap;

/**
 * Receives a bitmap loaded in the background; it may be null.
 */
public interface OnBitmapLoadListener {
    void onBitmapLoaded(Bitmap bitmap);
}
