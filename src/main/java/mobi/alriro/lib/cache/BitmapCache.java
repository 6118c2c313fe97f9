package mobi.alriro.lib.cache;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps kept in memory by key for the process.
 */
public class BitmapCache {
    private static final Map<String, Bitmap> bitmaps = new HashMap<>();

    public static synchronized void put(String key, Bitmap bitmap) {
        bitmaps.put(key, bitmap);
    }

    /**
     * A copy of what is kept under the key, the caller's to recycle; null when nothing live is kept.
     */
    public static synchronized Bitmap get(String key) {
        Bitmap bitmap = bitmaps.get(key);
        return bitmap != null && !bitmap.isRecycled() ? bitmap.copy(bitmap.getConfig(), false) : null;
    }

    public static synchronized void remove(String key) {
        bitmaps.remove(key);
    }
}
