/*
 * Builds one strip bitmap of evenly spaced frames from a video clip, on the given executor, then
 * stores it in the shared bitmap cache under a key tied to the clip and calls the listener. The
 * constructor turns the dip sizes into pixels and starts generation right away, so the strip is
 * drawn once per handler unless generateThumbnails is called again. generateThumbnails picks the
 * slice count from the clip length, and extractFrames seeks the grabber, draws each frame into its
 * own slice and rounds the corners. The size getters work from the full-size base slice times that
 * count, while the drawn slices are 80% of it.
 */
package mobi.alriro.mymovietext.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;

import mobi.alriro.ffplayerlib.core.VideoClip;
import mobi.alriro.ffplayerlib.core.VideoGrabber;
import mobi.alriro.lib.bitmap.BitmapUtil;
import mobi.alriro.lib.cache.BitmapCache;
import mobi.alriro.lib.sysutillib.ScreenUtil;

public class PartShowHandler {

    private int sliceCount;
    /**
     * Until the constructor runs these hold dip sizes; it then replaces them with 80% of the pixel
     * size, so they are the drawn slice size in pixels.
     */
    private int sliceWidth = 40;
    private int sliceHeight = 50;

    /**
     * Full pixel width of one slice, used only by the layout getters.
     */
    private int baseWidth;

    private int baseHeight;

    private String cacheKey;

    private VideoClip videoSource;

    private ExecutorService executor;
    private LoadListener listener;
    private Context context;

    public PartShowHandler(Context context, VideoClip videoSource, ExecutorService executor, LoadListener listener) {
        this.context = context;
        this.videoSource = videoSource;
        this.executor = executor;
        // The key comes from toString(), which reads videoSource, so videoSource must be set on
        // the line above first; otherwise every handler would share the default key.
        this.cacheKey = "icons" + toString() + "jpg";
        baseWidth = ScreenUtil.dip2px(context, sliceWidth);
        baseHeight = ScreenUtil.dip2px(context, sliceHeight);

        // At density 2, 40dp becomes baseWidth 80 and sliceWidth round(64.0) = 64.
        sliceWidth = Math.round(baseWidth * 0.8f);
        sliceHeight = Math.round(baseHeight * 0.8f);

        this.listener = listener;
        generateThumbnails();
    }

    public void generateThumbnails() {
        // Longer clips get more thumbnail slices
        double duration = videoSource.getLengthInSeconds();
        // The upper bounds are inclusive except the last one: a 45 s clip gets 4 slices, 239 s
        // gets 6, and exactly 240 s gets 8.
        if (duration <= 30) {
            sliceCount = 3;
        } else if (duration <= 60) {
            sliceCount = 4;
        } else if (duration <= 120) {
            sliceCount = 5;
        } else if (duration < 240) {
            sliceCount = 6;
        }else {
            sliceCount = 8;
        }
        // With no executor, or one already shut down, no strip is drawn and the listener is never
        // called.
        if (executor != null && !executor.isShutdown()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    extractFrames();
                }
            });
        }
    }

    private void extractFrames() {
        // The strip holds all slices side by side, for example 3 slices of 64 px give 192 px.
        Bitmap bmp = Bitmap.createBitmap(sliceWidth * sliceCount, sliceHeight, Bitmap.Config.RGB_565);
        VideoGrabber grabber = videoSource.getPlayerCore().getGrabber();
        if (grabber == null) {
            // Leaving early here, or on a bad frame size below, skips both the cache put and the
            // listener.
            return;
        }
        int sw = grabber.getImageWidth();
        int sh = grabber.getImageHeight();
        if (sw <= 0 || sh <= 0) {
            return;
        }
        // RGB_565 frames take two bytes per pixel
        byte[] buffer = new byte[sw * sh * 2];
        Bitmap frameImage = Bitmap.createBitmap(sw, sh, Bitmap.Config.RGB_565);

        // Integer division: 100 frames in 3 slices gives step 33, so frames start+0, start+33 and
        // start+66 are read.
        int step = videoSource.getFrameCount() / sliceCount;
        Canvas c = new Canvas(bmp);
        float tr = ((float) sliceWidth / sliceHeight);
        float fw;
        int frameWidth, frameHeight;
        int rotate = grabber.getVideoRotate();

        // For a 90 or 270 degree rotation the width and height are swapped, so the aspect check
        // and scale use the frame as it appears on screen.
        if (rotate == 90 || rotate == 270) {
            frameWidth = frameImage.getHeight();
            frameHeight = frameImage.getWidth();
        } else {
            frameWidth = frameImage.getWidth();
            frameHeight = frameImage.getHeight();
        }
        // When the slice is wider in ratio than the frame, scale is taken from the width (from
        // sliceHeight over frameWidth when rotated); otherwise the frame height is scaled to the
        // slice height.
        if (tr > (float) frameWidth / frameHeight) {
            if (rotate == 90 || rotate == 270) {
                fw = (float) sliceHeight / frameWidth;
            } else {
                fw = (float) sliceWidth / frameWidth;
            }
        } else {
            fw = (float) sliceHeight / frameHeight;
        }

        for (int i = 0; i < sliceCount; i++) {
            int p = videoSource.getStartFrame() + step * i;
            grabber.setFrameNumber(p);
            grabber.readFrameToArray(buffer);
            frameImage.copyPixelsFromBuffer(ByteBuffer.wrap(buffer));


            Matrix matrix = new Matrix();
            matrix.setScale(fw, fw);
            // The frame is scaled, turned about the first slice's center, then moved to slice i
            // and centered by half the leftover space on each axis.
            matrix.postRotate(rotate, sliceWidth / 2, sliceHeight / 2);
            float txt = (sliceWidth - frameWidth * fw) / 2;
            float tyt = (sliceHeight - frameHeight * fw) / 2;

            matrix.postTranslate(sliceWidth * i + txt, tyt);
            int sc = c.save();

            // Clipping to slice i stops an oversized frame from spilling into its neighbours;
            // restoring to the saved count clears the clip for the next slice.
            c.clipRect(sliceWidth * i, 0, sliceWidth * (i + 1), sliceHeight);
            c.drawBitmap(frameImage, matrix, null);
            c.restoreToCount(sc);
        }
        // Seeks the grabber back to frame 0 after the scan.
        grabber.setFrameNumber(0);

        int width1 = ScreenUtil.dip2px(context, 2.0f);
        if (!bmp.isRecycled()) {
            Bitmap newImg = BitmapUtil.getRoundedCornerBitmap(bmp, width1);
            // getRoundedCornerBitmap may return the same bitmap, so the source is recycled only when a new
            // one came back.
            if (bmp != newImg) {
                bmp.recycle();
            }
            bmp = newImg;
        }
        if (!frameImage.isRecycled()) {
            frameImage.recycle();
        }

        // This runs on the executor thread, so onLoaded is also called off the thread that built
        // the handler.
        BitmapCache.put(cacheKey, bmp);
        if (listener != null){
            listener.onLoaded();
        }
    }


    public int getTotalWidth() {
        // Adds 6dp to the strip width.
        return baseWidth * sliceCount + ScreenUtil.dip2px(context, 6.0f);
    }

    public int getFrameWidth() {
        return baseWidth * sliceCount;
    }

    public int getThumbHeight() {
        return baseHeight;
    }

    public Bitmap getBitmap() {
        // Reads the strip from the cache, so removeCache makes it unavailable here.
        return BitmapCache.get(cacheKey);
    }

    public double getDuration() {
        return videoSource.getDuration();
    }

    public int getPosition() {
        // Returns the clip's frame count.
        return videoSource.getFrameCount();
    }

    public VideoClip getVideo() {
        return videoSource;
    }

    public void removeCache() {
        BitmapCache.remove(cacheKey);
    }

    @Override
    public String toString() {
        return videoSource != null ? videoSource.toString() : "part_show_handler_def";
    }

    public interface LoadListener {
        void onLoaded();
    }

}
