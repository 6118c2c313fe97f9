/*
 * Loads a picture from a content uri on a new thread in two decodes. The first reads only the
 * bounds to choose a power-of-two sample size, and the second reads the pixels. The result is
 * posted to the listener through a handler on the main looper.
 */
package mobi.alriro.lib.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes pictures off the main thread.
 */
public class BitmapLoader {

    /**
     * Decodes the picture at the uri, halved until its longer side is at most maxSize, and hands
     * it to the listener on the main thread; null when it can't be read.
     */
    public static void loadBitmap(final Context context, final Uri uri, final int maxSize, final OnBitmapLoadListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only the size is read here, so no pixels are held; the stream is opened a
                    // second time below because this one has been used up.
                    options.inJustDecodeBounds = true;
                    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                        BitmapFactory.decodeStream(in, null, options);
                    }
                    int sample = 1;
                    // The sample doubles until the longer side fits: 4000 by 3000 with maxSize
                    // 1024 goes 4000, 2000, 1000, so the sample is 4.
                    while (Math.max(options.outWidth, options.outHeight) / sample > maxSize) {
                        sample *= 2;
                    }
                    options = new BitmapFactory.Options();
                    options.inSampleSize = sample;
                    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                        bitmap = BitmapFactory.decodeStream(in, null, options);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final Bitmap result = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBitmapLoaded(result);
                    }
                });
            }
        }).start();
    }
}
