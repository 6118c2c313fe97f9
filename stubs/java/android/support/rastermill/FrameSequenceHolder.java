package android.support.rastermill;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the native GIF decoder: decodes an asset with BitmapFactory, which gives a GIF's
 * first frame, so every GIF is one still frame.
 */
public class FrameSequenceHolder {
    private final Context context;
    private final String path;
    private Bitmap frame;

    public FrameSequenceHolder(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    public void createFrameSequence() {
        try (InputStream in = context.getAssets().open(path)) {
            frame = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Milliseconds a frame is shown.
     */
    public double getWaitGifFrameTime() {
        return 100;
    }

    public int getFrameCount() {
        return 1;
    }

    public int getWidth() {
        return frame.getWidth();
    }

    public int getHeight() {
        return frame.getHeight();
    }

    /**
     * Draws frame index into the bitmap.
     */
    public void getFrame(Bitmap bitmap, int index) {
        bitmap.eraseColor(0);
        new Canvas(bitmap).drawBitmap(frame, 0, 0, null);
    }

    public void release() {
        frame.recycle();
    }
}
