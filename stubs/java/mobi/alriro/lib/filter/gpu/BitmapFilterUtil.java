package mobi.alriro.lib.filter.gpu;

import android.graphics.Bitmap;

import mobi.alriro.lib.filter.gpu.base.GpuEffectFilter;

/**
 * Stand-in for rendering a bitmap through an OpenGL filter offscreen: the frame comes back
 * unchanged, as a new bitmap.
 */
public class BitmapFilterUtil {

    public static Bitmap getFilteredBitmap(Bitmap src, GpuEffectFilter filter, boolean recycleSrc) {
        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        if (recycleSrc) {
            src.recycle();
        }
        return result;
    }
}
