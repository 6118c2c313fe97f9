/*
 * Loads a mark bitmap from the app's assets and gives the fixed fractions used to place it in the
 * bottom right corner. Its height follows from the bitmap's shape, so a successful load must come
 * before getAspectRatio; recycle frees the pixels when done.
 */
package mobi.alriro.ffplayerlib.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The mark in the bottom right corner of the picture. Its size and margins are fractions of the
 * frame.
 */
public class WatermarkInfo {
    private Bitmap bitmap;

    public void load(Resources resources, String assetPath) {
        try (InputStream in = resources.getAssets().open(assetPath)) {
            // A failed open and a failed decode both leave bitmap null; try-with-resources closes
            // the stream either way.
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            bitmap = null;
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public float getWidthRatio() {
        // On a frame 1280 px wide, the mark is 256 px wide.
        return 0.2f;
    }

    public float getAspectRatio() {
        // The cast comes before the division, so a 400 x 300 bitmap gives 1.333 rather than 1.
        return (float) bitmap.getWidth() / bitmap.getHeight();
    }

    public float getMarginRightRatio() {
        return 0.02f;
    }

    public float getMarginBottomRatio() {
        return 0.02f;
    }

    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
}
