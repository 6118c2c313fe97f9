package mobi.alriro.lib.filter.gpu.effect;

import android.graphics.Bitmap;

import mobi.alriro.lib.filter.gpu.base.GpuEffectFilter;

/**
 * Stand-in for the OpenGL filter that blends a second picture: it keeps the picture.
 */
public class EffectFilter extends GpuEffectFilter {
    private Bitmap bitmap;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
