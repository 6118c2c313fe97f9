/*
 * Treats a still image as a 3-second clip at 30 frames a second. setPath decodes the image once,
 * readFrame copies it into each frame bitmap, seeking does nothing, and there is no sound.
 */
package mobi.alriro.ffplayerlib.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

/**
 * A still image shown as a clip of a fixed length, without sound.
 */
public class ImagePlayerCore extends PlayerCore {
    /**
     * 30 × 3000 / 1000 gives 90 frames.
     */
    static final int FRAME_RATE = 30, LENGTH_MS = 3000;
    private Bitmap image;

    /**
     * Decodes the image with its longer side at most 1920 px on high-resolution screens, else 1080.
     */
    @Override
    public void setPath(String path) {
        this.path = path;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the size, with no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longest = Math.max(options.outWidth, options.outHeight), limit = highResolution ? 1920 : 1080;
        options.inJustDecodeBounds = false;
        // Doubles the sample size until the longer side fits: a 4000 px side with a 1080 limit
        // tries 1, 2 and 4, and 4000 / 4 = 1000 fits.
        for (options.inSampleSize = 1; longest / options.inSampleSize > limit; ) {
            options.inSampleSize *= 2;
        }
        image = BitmapFactory.decodeFile(path, options);
        videoWidth = image.getWidth();
        videoHeight = image.getHeight();
        frameRate = FRAME_RATE;
        totalFrameNumber = FRAME_RATE * LENGTH_MS / 1000;
    }

    @Override
    public void seekFrame(int frame) {
    }

    @Override
    public void readFrame(Bitmap bitmap) {
        // The image is drawn at its own size from the corner; its size is what setPath reported as
        // the video's.
        new Canvas(bitmap).drawBitmap(image, 0, 0, null);
    }

    @Override
    public AudioGrabber getAudioGrabber() {
        return null;
    }

    @Override
    public void release() {
        image.recycle();
    }
}
