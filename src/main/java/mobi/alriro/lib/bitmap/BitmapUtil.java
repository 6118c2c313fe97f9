package mobi.alriro.lib.bitmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decoding and scaling of bitmaps.
 */
public class BitmapUtil {

    public static Bitmap decodeResourceBitmap(Resources resources, int resId) {
        return BitmapFactory.decodeResource(resources, resId);
    }

    /**
     * Decodes an asset, shrunk by the sample size; null when it cannot be read.
     */
    public static Bitmap loadAssetBitmap(Context context, String assetPath, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        try (InputStream in = context.getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Always a new bitmap, so the caller may recycle the source.
     */
    public static Bitmap scaleBitmap(Bitmap src, int width, int height) {
        Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
        return scaled != src ? scaled : src.copy(src.getConfig(), true);
    }
}
